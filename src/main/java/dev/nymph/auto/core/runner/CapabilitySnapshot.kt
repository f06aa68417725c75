package dev.nymph.auto.core.runner

/** 多源能力的瞬时快照。无状态，每个字段都是一个独立探针结果。 */
data class CapabilitySnapshot(
    val a11yOnline: Boolean = false,
    val aapmEnabled: Boolean = false,
    val screenshotSupported: Boolean = false,
    /** 检测到受保护窗口时为 true。 */
    val secureWindowDetected: Boolean = false,
    /** 检测到敏感页面时为 true；此时降级到 RESTRICTED，见 [CapabilityMatrix]。 */
    val sensitivePageDetected: Boolean = false,
    val shizukuOnline: Boolean = false,
)
