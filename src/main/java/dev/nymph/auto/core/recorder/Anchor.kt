/*
 * Serializable value pairing an AnchorKind with an integer stability and a text summary.
 */
package dev.nymph.auto.core.recorder

import kotlinx.serialization.Serializable

@Serializable
data class Anchor(
    val kind: AnchorKind,
    val stability: Int,
    val summary: String,  // human-readable description
)
