package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

/** Coord units: percentages (0.0–100.0 of screen), density-independent px, or raw pixels. */
@Serializable
enum class CoordUnit { PCT, DP, PX }
