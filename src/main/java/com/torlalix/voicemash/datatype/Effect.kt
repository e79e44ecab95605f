/*
 * Holds one live use of an effect: its name, parameter values that start at each default, and an
 * on/off flag.
 */
package com.torlalix.voicemash.datatype

/**
 * 代表一个效果
 */

data class Effect(
    val effectDescription: EffectDescription
){
    val name = effectDescription.name
    val paramValues= FloatArray(effectDescription.paramValues.size) {
        effectDescription.paramValues[it].defaultValue
    }
    var enable=true
}
