package dev.nymph.auto.engine

/** AI 目标命中：中心像素坐标、类别与得分（0-1）。 */
data class AiHit(val cx: Int, val cy: Int, val label: String, val score: Float)
