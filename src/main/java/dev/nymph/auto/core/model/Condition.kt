package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// Flat recursive condition tree (single data class + kind).
// ---------------------------------------------------------------------------
@Serializable
data class Condition(
    val kind: ConditionKind = ConditionKind.APPEAR_IMAGE,
    val invert: Boolean = false,
    // image
    val imageData: String = "",
    val imageSimilarity: Int = 80,
    val region: Region = Region(),
    val filters: List<ImageFilter> = emptyList(),
    // text / color
    val text: String = "",
    val textRegex: Boolean = false,
    val color: Long = 0L,
    val colorSimilarity: Int = 90,
    val coordX: Double = -1.0,
    val coordY: Double = -1.0,
    // node
    val nodeId: String = "",
    val nodeClass: String = "",
    val nodeText: String = "",
    val nodeDepthMin: Int = 0,
    val nodeDepthMax: Int = 0,
    // js / random / interval / count
    val jsExpr: String = "",
    val randomPercent: Int = 100,
    val intervalMs: Long = 0L,
    val runCountLimit: Int = 0,
    val countOnlySuccess: Boolean = false,
    // group
    val combine: Combine = Combine.ALL,
    val children: List<Condition> = emptyList(),
    val afterTimeMs: Long = 0L,
    // ai
    val aiLabel: String = "",
    val aiThreshold: Int = 50,
    // repeat
    val repeatCheckUntilOk: Boolean = false,
    val repeatCheckIntervalMs: Long = 1000L,
    val repeatCheckMax: Int = 0,
)
