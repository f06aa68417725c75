package dev.nymph.auto.core.recorder

import kotlinx.serialization.Serializable

/**
 * Recorder tunables, with defaults used when a field is absent from the serialized form.
 */
@Serializable
data class RecordOptions(
    // 防抖 / 合并
    val dedupeWindowMs: Long = 320,
    val duplicateReportWindowMs: Long = 130,
    val tapMergeWindowMs: Long = 600,
    val dedupeRadiusPx: Int = 28,
    // 滚动合并 / 分类
    val mergeScrollWindowMs: Long = 900,
    val swipeSpanPct: Double = 34.0,
    val swipeSafeMarginPct: Double = 14.0,
    val swipeDurationMs: Long = 220,
    val swipeGapMs: Long = 140,
    val swipeWaitCapMs: Long = 500,
    val maxSwipeTimes: Int = 6,
    // 等待 / 应用锁
    val minWaitMs: Long = 300,
    val maxWaitMs: Long = 30000,
    val insertAppGuard: Boolean = true,
    val allowCoordFallback: Boolean = true,
    val templateMinPx: Int = 8,
    val selfPackage: String = "dev.nymph.auto",
    val maxEvents: Int = 4000,
)
