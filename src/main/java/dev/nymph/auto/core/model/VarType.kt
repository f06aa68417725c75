/*
 * Serializable enum listing fourteen variable types, three of them ARRAY_ prefixed.
 */
package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class VarType {
    NUMBER, STRING, BOOL, COLOR, IMAGE, REGION, NODE, TEXT, COORD, FILE,
    DICT, ARRAY_NUM, ARRAY_STR, ARRAY_ACTION,
}
