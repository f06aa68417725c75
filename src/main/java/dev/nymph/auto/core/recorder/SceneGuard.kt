/*
 * Decides, before replay, whether the recorded starting app matches the current foreground app.
 * The decide function trims both names and checks them in order: empty recorded name, unknown
 * current name, this app's own package, same package, then a different package resolved through
 * the launchable callback. When the script has coordinate actions, detected by
 * hasPositionalActions against POSITIONAL_TYPES, results that would be SKIP or PROCEED become
 * PROCEED_WITH_WARNING with text from positionalWarning.
 */
package dev.nymph.auto.core.recorder

import dev.nymph.auto.core.model.ActionType

/**
 * 录制场景校验（纯 Kotlin，无 Android 依赖）。
 *
 * 回放前比对录制起始包名与当前前台包名，决定跳过、放行、告警后放行、先拉起目标应用，
 * 或要求用户手动回到录制时的界面。
 *
 * 含坐标手势的脚本即使包名一致也只能告警放行：被动无障碍录制无法记录当时的页面与滚动位置，
 * 同一包名下的不同界面无法区分。
 */
object SceneGuard {

    /**
     * 按坐标/滚动定位执行的动作类型集合。含这些类型的脚本即"坐标脚本"，
     * 回放依赖录制时的页面与坐标上下文。
     */
    val POSITIONAL_TYPES: Set<ActionType> = setOf(
        ActionType.SWIPE,
        ActionType.CURVE,
        ActionType.REPLAY,
        ActionType.MULTI_FINGER,
        ActionType.PINCH_IN,
        ActionType.PINCH_OUT,
        // TAP 等点击同样按坐标执行
        ActionType.TAP,
        ActionType.LONG_PRESS,
        ActionType.MULTI_TAP,
    )

    enum class Decision {
        /** 无需校验，不提示。 */
        SKIP,
        /** 放行，无需提示。 */
        PROCEED,
        /** 脚本含坐标手势且无法确认界面：放行但附带告警。 */
        PROCEED_WITH_WARNING,
        /** 包名不一致且录制包可启动：先回到目标应用再执行。 */
        RESTORE_APP,
        /** 包名不一致且录制包无启动入口：需手动回到录制时的界面。 */
        REQUIRE_MANUAL,
    }

    /**
     * The message stays empty for SKIP and PROCEED.
     */
    data class Result(val decision: Decision, val message: String = "")

    /**
     * An empty list gives false.
     */
    fun hasPositionalActions(types: List<ActionType>): Boolean = types.any { it in POSITIONAL_TYPES }

    /**
     * recordedPackage: 开始录制时前台 App 包名；currentPackage: 当前前台 App 包名（可空）；
     * launchable: 判断某包名是否有启动入口；
     * selfPackage: 本应用自身包名；
     * hasPositionalActions: 脚本是否含坐标/滚动类动作（含则包名一致也只能告警放行）。
     */
    fun decide(
        recordedPackage: String,
        currentPackage: String?,
        launchable: (String) -> Boolean,
        selfPackage: String = "dev.nymph.auto",
        hasPositionalActions: Boolean = false,
    ): Result {
        val recorded = recordedPackage.trim()
        // A null current name becomes empty and falls into the next check.
        val current = currentPackage?.trim().orEmpty()
        if (recorded.isEmpty()) return Result(Decision.SKIP)
        // 取不到当前包名：坐标脚本告警放行，否则跳过。
        if (current.isEmpty()) {
            return if (hasPositionalActions) {
                Result(Decision.PROCEED_WITH_WARNING, positionalWarning(recorded, "当前取不到前台包名，无法核对界面"))
            } else Result(Decision.SKIP)
        }
        // 录制包或当前包是本应用自身：无法核对界面，坐标脚本告警，否则跳过。
        if (recorded == selfPackage || current == selfPackage) {
            // This comparison with selfPackage is case-sensitive, unlike the package match below.
            if (hasPositionalActions) {
                return Result(Decision.PROCEED_WITH_WARNING,
                    positionalWarning(recorded, "回放启动时前台仍是 NymphAuto 自身界面"))
            }
            return Result(Decision.SKIP)
        }
        // Case is ignored here, so "com.a" and "COM.A" count as the same app.
        if (recorded.equals(current, ignoreCase = true)) {
            // 同包名不代表同一界面：脚本含坐标手势时仍需告警。
            if (hasPositionalActions) {
                return Result(Decision.PROCEED_WITH_WARNING,
                    positionalWarning(recorded, "当前包名与录制时一致，但无法区分同一应用内的不同页面"))
            }
            return Result(Decision.PROCEED)
        }
        // 包名不同：录制包可启动则先回到目标应用，否则需手动恢复。
        return if (launchable(recorded)) {
            // The launchable callback is reached only here, and only with the trimmed recorded
            // name.
            Result(Decision.RESTORE_APP, "录制起始于 $recorded，当前为 $current；界面不一致，先回到目标应用再执行")
        } else {
            Result(
                Decision.REQUIRE_MANUAL,
                "录制起始于 $recorded（桌面/系统界面，无启动入口），当前为 $current；被动录制无法还原当时的页面与滚动位置，请手动回到录制时的界面再运行",
            )
        }
    }

    /**
     * The blank checks are never triggered from decide, which returns SKIP early for an empty
     * recorded name.
     */
    fun positionalWarning(recorded: String, why: String): String = buildString {
        append("本脚本含翻页/点击等坐标手势，被动无障碍录制无法记录当时的页面与滚动位置（")
        append(why)
        if (recorded.isNotBlank()) append("，同包名不等于同界面：应用抽屉 / 桌面主屏 / 搜索页可能都是 ")
        if (recorded.isNotBlank()) append(recorded)
        append("）。若当前不在录制起始界面，请停止回放并手动回到该界面及滚动位置后重试，否则手势会作用在错误界面上。")
    }
}
