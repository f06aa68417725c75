package dev.nymph.auto.core.runner

/**
 * 能力矩阵：把多源探针状态折叠成降级等级 [CapabilityTier]。任一上游不可用就降到对应档。纯函数，无状态。
 *
 * 折叠顺序（优先级从高到低）：AAPM 开启/无障碍掉线 → UNAVAILABLE → RESTRICTED
 *   → DEGRADED → FULL。用户开启 AAPM 时无论其他状态都不可用。
 *
 * 能力下限保证：
 * - RESTRICTED：**仍可执行已选命令，只是跳过语义/闭环/精匹配**
 * - DEGRADED：当前状态模板匹配已废且无截图，**只能盲按坐标点命令**
 */
object CapabilityMatrix {

    /** 折叠探针快照为降级等级。 */
    fun tierOf(s: CapabilitySnapshot): CapabilityTier = when {
        // AAPM 拒绝任何自动化工具
        s.aapmEnabled -> CapabilityTier.UNAVAILABLE
        // 无 a11y → 什么都不能做
        !s.a11yOnline -> CapabilityTier.UNAVAILABLE
        // 受保护窗口 / 敏感页面 → 不读语义，只能按坐标执行
        s.secureWindowDetected || s.sensitivePageDetected -> CapabilityTier.RESTRICTED
        // 无截图 → 模板匹配废 → 只能盲点
        !s.screenshotSupported -> CapabilityTier.DEGRADED
        else -> CapabilityTier.FULL
    }

    /** 人类可读的降级说明。 */
    fun describe(tier: CapabilityTier): String = when (tier) {
        CapabilityTier.FULL -> "全功能：精确匹配 + 形态随机 + 检查点闭环可用"
        CapabilityTier.DEGRADED -> "降级：截图不可用，图片匹配退化，仅保证坐标点中"
        // tierOf checks this before screenshot support, so a sensitive page without screenshots
        // gets this text, not DEGRADED.
        CapabilityTier.RESTRICTED -> "受限：命中安全/敏感页面，语义吸附与闭环不可用，只能按坐标执行"
        // Both UNAVAILABLE causes share this text because tierOf maps AAPM on and a11y offline to
        // the same tier.
        CapabilityTier.UNAVAILABLE -> "不可用：AAPM 已开启（或无无障碍服务），自动化工具无豁免"
    }

    /** 仅 FULL 档闭环可用。 */
    fun closedLoopUsable(tier: CapabilityTier): Boolean = tier == CapabilityTier.FULL

    /** FULL + DEGRADED 档语义匹配可用。 */
    fun semanticUsable(tier: CapabilityTier): Boolean =
        tier == CapabilityTier.FULL || tier == CapabilityTier.DEGRADED
}
