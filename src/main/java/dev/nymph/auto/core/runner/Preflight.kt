/*
 * Checks whether the current device can run a script. Script.dependencies walks every action, its
 * children and its listeners recursively. It collects the target packages to open or close and
 * counts the steps needing screenshots or AI. Preflight.check compares those needs with an
 * EnvironmentSnapshot. It adds one Chinese message for each mismatch found and reports ok only
 * when the list stays empty.
 */
package dev.nymph.auto.core.runner

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.ConditionKind
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.model.TargetPackages
import kotlin.math.abs

object Preflight {

    fun check(script: Script, env: EnvironmentSnapshot): PreflightReport {
        val problems = mutableListOf<String>()
        val deps = script.dependencies()

        if (!env.a11yOnline) problems += "无障碍服务未开启"

        if (env.aapmEnabled) problems += "AAPM 已开启（自动化工具无豁免）"

        if (deps.needsScreenshot && !env.screenshotSupported) {
            problems += "脚本有 ${deps.imageStepCount} 步依赖截图，但当前系统不支持（需 Android 11+）"
        }

        // The orientation and ratio checks are skipped whenever either size has a zero or negative
        // dimension.
        if (deps.refWidth > 0 && deps.refHeight > 0 && env.screenWidth > 0 && env.screenHeight > 0) {
            // A square size counts as landscape, because height must strictly exceed width.
            val refPortrait = deps.refHeight > deps.refWidth
            val curPortrait = env.screenHeight > env.screenWidth
            if (refPortrait != curPortrait) {
                problems += "屏幕方向与脚本相反（脚本 ${deps.refWidth}×${deps.refHeight}，当前 ${env.screenWidth}×${env.screenHeight}）"
            } else {
                val refRatio = deps.refWidth.toDouble() / deps.refHeight
                val curRatio = env.screenWidth.toDouble() / env.screenHeight
                // The relative ratio gap is measured against the script's ratio. Script 1080×2400
                // (0.45) against a 1200×1920 screen (0.625) gives 0.175 / 0.45 ≈ 0.39, which is
                // reported.
                if (abs(refRatio - curRatio) / refRatio > 0.25) {
                    problems += "屏幕宽高比差异较大（脚本 ${deps.refWidth}×${deps.refHeight}，当前 ${env.screenWidth}×${env.screenHeight}），图片匹配大概率失败"
                }
            }
        }

        // The missing list keeps the order in which the packages were first met in the actions.
        val missing = deps.packages.filter { it !in env.installedPackages }
        if (missing.isNotEmpty()) problems += "目标应用未安装：${missing.joinToString("、")}"

        if (deps.needsAi && !env.aiSupported) {
            problems += "脚本有 ${deps.aiStepCount} 步 AI 找目标，但本地检测模型不可用（可改用图片/文字/节点类步骤）"
        }

        return PreflightReport(ok = problems.isEmpty(), problems = problems)
    }

}

/** 汇总脚本依赖：目标包、参考坐标系、截图/AI 步骤数。 */
fun Script.dependencies(): ScriptDeps {
    // The linked set drops duplicate package names and keeps insertion order.
    val pkgs = linkedSetOf<String>()
    var imageSteps = 0
    var aiSteps = 0
    fun walk(action: Action) {
        if (action.type == ActionType.OPEN_APP || action.type == ActionType.CLOSE_APP) {
            if (TargetPackages.isLaunchableTarget(action.packageName)) {
                pkgs += action.packageName
            }
        }
        // 截图依赖：图片/文字类步骤自身、或其 condition/postCondition 任一依赖
        val usesImage = action.type == ActionType.CLICK_IMAGE ||
            action.type == ActionType.CLICK_TEXT ||
            action.condition?.kind == ConditionKind.APPEAR_IMAGE ||
            action.condition?.kind == ConditionKind.APPEAR_TEXT ||
            action.postCondition?.kind == ConditionKind.APPEAR_IMAGE ||
            action.postCondition?.kind == ConditionKind.APPEAR_TEXT
        // Each action counts at most once here, however many of its parts use images or text.
        if (usesImage) imageSteps++
        // AI 依赖：AI 找目标步骤、或其 condition/postCondition 任一依赖；AI 依赖隐式截图
        val usesAi = action.type == ActionType.CLICK_AI ||
            action.condition?.kind == ConditionKind.APPEAR_AI ||
            action.postCondition?.kind == ConditionKind.APPEAR_AI
        // An action with both image/text and AI use adds two to imageSteps.
        if (usesAi) {
            aiSteps++
            imageSteps++ // AI 检测依赖截图
        }
        // Children are walked before listeners. Nested actions at any depth contribute their
        // packages and counts.
        action.children.forEach(::walk)
        action.listeners.all().forEach(::walk)
    }
    actions.forEach(::walk)
    return ScriptDeps(
        packages = pkgs.toList(),
        needsScreenshot = imageSteps > 0,
        refWidth = refWidth,
        refHeight = refHeight,
        refRotation = refRotation,
        imageStepCount = imageSteps,
        needsAi = aiSteps > 0,
        aiStepCount = aiSteps,
    )
}
