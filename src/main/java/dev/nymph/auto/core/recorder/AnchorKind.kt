/*
 * Lists the five anchor kinds an Anchor can hold, serialized by constant name.
 */
package dev.nymph.auto.core.recorder

import kotlinx.serialization.Serializable

@Serializable
enum class AnchorKind { NODE_ID, NODE_TEXT, OCR_TEXT, TEMPLATE, COORD }
