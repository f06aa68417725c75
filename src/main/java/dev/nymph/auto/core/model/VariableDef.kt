/*
 * Holds one variable's definition as a serializable record; only name must be given.
 */
package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

/**
 * Every field but name has a default, so serialized data may omit those fields.
 */
@Serializable
data class VariableDef(
    val name: String,
    val display: String = "",
    val type: VarType = VarType.STRING,
    val value: String = "",
    val expression: String = "",
    val requireInput: Boolean = false,
    val description: String = ""
)
