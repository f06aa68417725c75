package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

/** 区域坐标为百分比。 */
@Serializable
data class Region(
    val leftPct: Double = 0.0,
    val topPct: Double = 0.0,
    val rightPct: Double = 100.0,
    val bottomPct: Double = 100.0,
    val expr: String = "",
)
