/*
 * Describes one effect parameter by name, minimum, maximum and default.
 */
package com.torlalix.voicemash.datatype

data class ParamDescription(
    val paramName:String,
    val minValue:Float,
    val maxValue:Float,
    val defaultValue:Float
){

    override fun equals(other: Any?): Boolean {
        if(this === other){return true}
        if(other is ParamDescription){
            // Floats are compared with compareTo, so NaN equals NaN, while 0.0f and -0.0f differ.
            return ((paramName == other.paramName) && (minValue.compareTo(other.minValue) == 0) &&(maxValue.compareTo(other.maxValue) == 0) && (defaultValue.compareTo(other.defaultValue) == 0))
        }else{
            return false
        }
    }
    /**
     * Combines the same four fields with the multiply-by-31 scheme. Float.hashCode follows the
     * same NaN and signed-zero rules, so it stays consistent with equals.
     */
    override fun hashCode(): Int {
        var result = paramName.hashCode()
        result = 31 * result + minValue.hashCode()
        result=31* result+ maxValue.hashCode()
        result=31* result+defaultValue.hashCode()
        return result
    }
}
