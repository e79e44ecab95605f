/*
 * Describes an effect type by name, category, numeric id and parameters. Equality and hashCode use
 * only the id, so two descriptions with the same id are equal even if their names differ.
 */
package com.torlalix.voicemash.datatype

data class EffectDescription(
    val name:String,
    val category:String,
    val id:Int,
    val paramValues: Array<ParamDescription>
){
    override fun equals(other: Any?): Boolean {
        if(this=== other){
            return true
        }
        if(EffectDescription::class.java!=other?.javaClass){
            return false
        }
        val effect=other as EffectDescription
        return id==effect.id
    }

    override fun hashCode(): Int {
        return id
    }
     /**
      * Prints the parameter array's contents rather than its identity.
      */
     override fun toString(): String {
         return "EffectDescription(name=$name, category=$category, id=$id, paramValues=${paramValues.contentToString()})"
     }
}
