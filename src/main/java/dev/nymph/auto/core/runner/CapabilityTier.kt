package dev.nymph.auto.core.runner

/**
 * 能力等级从高到低排列。
 *
 * - FULL        a11y 在线 + 截图可用 + 敏感检测通过，语义吸附可用
 * - DEGRADED    a11y 在线 + 截图不可用，图片识别退化，仅靠坐标
 * - RESTRICTED  a11y 在线 + **命中安全/敏感页面**，语义约束失效，只能按坐标执行
 * - UNAVAILABLE a11y 掉线 或 AAPM 已开，不能闭环
 */
enum class CapabilityTier {
    /**
     * Declared best to worst, so a larger ordinal means less capability.
     */
    FULL,
    DEGRADED,
    RESTRICTED,
    UNAVAILABLE,
}
