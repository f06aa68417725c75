/*
 * Builds a Script from candidate touch points found in a video. build sorts the taps by video time
 * and derives each action's wait from the gap to the previous tap, clamped into a normalized
 * range. A tap with template data becomes an image-click action; one without becomes a
 * percentage-coordinate tap. When waitForAppearance is on, each image action gets a WaitGate image
 * condition and a zero wait of its own, and the count of these gated actions is written into the
 * script description.
 */
package dev.nymph.auto.core.video

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.CoordUnit
import dev.nymph.auto.core.model.LoopPolicy
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.model.Script

/**
 * 由 mp4 帧差候选触点（[Tap]）合成脚本的纯函数工厂。
 *
 *  - 有模板图的触点转成找图动作（[ActionType.CLICK_IMAGE]），模板即 [Tap.templateB64]；
 *    没有模板图的触点按百分比坐标点击（[ActionType.TAP]），即降级行为。
 *  - 触点之间的相对间隔原样保留，只夹到 [Options.minGapMs]..[Options.maxGapMs] 之间，
 *    用动作的 intervalMs（动作之前先等待多久）表达。
 *  - 首动作 intervalMs=0（视频的首触点不需要前置等待）。
 *
 * [Options.waitForAppearance]=true（默认）时，每个模板动作都挂门控条件（[WaitGate.image]）：
 * 点它之前先等模板对应的画面出现，此时动作自身间隔设为 0。
 */
object VideoScriptBuilder {

    /**
     * 一个可疑触点 + 它的模板图；[templateB64] 为空时构建仍然能产出坐标动作（降级行为）。
     */
    data class Tap(
        val tMs: Long,            // 视频内时间
        val xPct: Double,
        val yPct: Double,         // 0-100
        val templateB64: String = "",
    )

    /**
     * minGapMs and maxGapMs may be given in either order, because build swaps them.
     */
    data class Options(
        /** 模板匹配相似度阈值（同时作为门控条件的目标相似度）；默认 80 */
        val imageSimilarity: Int = 80,
        /** 两触点间隔下限（毫秒）；默认 0（保留原间隔）。 */
        val minGapMs: Long = 0L,
        /** 两触点间隔上限（毫秒）；默认 3000。 */
        val maxGapMs: Long = 3_000L,
        val defaultGapMs: Long = 400,
        /** 是否给每个模板动作挂门控条件（点它之前等目标画面出现）。默认开。 */
        val waitForAppearance: Boolean = true,
    )

    fun build(
        name: String,
        taps: List<Tap>,
        videoWidth: Int,
        videoHeight: Int,
        opts: Options = Options(),
        /** 脚本整体循环次数（经 [LoopPolicy.normalize] 归一）；默认 1。 */
        repeatCount: Int = 1,
    ): Script {
        val sorted = taps.sortedBy { it.tMs }
        val actions = ArrayList<Action>(sorted.size)
        /**
         * The bounds are normalized so that neither is negative. For example, min=5000 and
         * max=3000 give [3000, 5000]. Both bounds negative collapse to [0, 0].
         */
        val gapLo = minOf(opts.minGapMs, opts.maxGapMs).coerceAtLeast(0)
        val gapHi = maxOf(opts.minGapMs, opts.maxGapMs).coerceAtLeast(gapLo)
        var prevT = 0L
        var gated = 0
        for ((i, tap) in sorted.withIndex()) {
            // With the defaults, taps at 1000 ms and 6000 ms give a raw gap of 5000, which is
            // clamped to 3000. Taps with equal times give 0, which is raised to gapLo. The first
            // tap always waits 0, whatever its time.
            val interval = if (i == 0) 0L else {
                // 保留原间隔，仅夹到 [gapLo, gapHi]
                (tap.tMs - prevT).coerceIn(gapLo, gapHi)
            }
            val hasTpl = tap.templateB64.isNotEmpty()
            val label = "视频 ${tap.tMs}ms 触点" + if (hasTpl) "" else "（模板缺失·坐标兜底）"
            actions += if (hasTpl) {
                // 门控：模板动作且用户开了门控 → 点它之前等"目标画面出现"
                val gateMe = opts.waitForAppearance
                // When gating is on, this counts every template action, and the description uses
                // the count.
                if (gateMe) gated++
                Action(
                    type = ActionType.CLICK_IMAGE,
                    label = label + if (gateMe) "（等待画面出现）" else "",
                    waitMs = if (gateMe) 0L else interval,   // 门控接管等待语义，间隔设 0
                    imageData = tap.templateB64,
                    imageSimilarity = opts.imageSimilarity.coerceIn(1, 100),
                    region = Region(),
                    condition = if (gateMe) WaitGate.image(tap.templateB64, opts.imageSimilarity) else null,
                    waitAppear = gateMe,
                )
            } else {
                // This is the fallback for taps with no template. Coordinates are clamped into
                // 0..100 percent.
                Action(
                    type = ActionType.TAP,
                    label = label,
                    unit = CoordUnit.PCT,
                    x = tap.xPct.coerceIn(0.0, 100.0),
                    y = tap.yPct.coerceIn(0.0, 100.0),
                    waitMs = interval,
                )
            }
            // prevT advances on every tap, gated or not, so each gap is measured from the tap
            // immediately before it.
            prevT = tap.tMs
        }
        val specRepeat = LoopPolicy.normalize(repeatCount)
        val waitDesc = if (opts.waitForAppearance)
            "门控模式：${WaitGate.description()}；${gated} 个找图动作等待画面出现，" +
                "${sorted.size - gated} 个模板缺失动作按坐标+固定延时兜底（如实降级）"
        else "固定延时模式：按视频触点时间间隔回放（v2.9.5 行为）"
        /**
         * A blank name falls back to a default script name.
         */
        return Script(
            name = name.ifBlank { "视频生成脚本" },
            refWidth = videoWidth,
            refHeight = videoHeight,
            description = "由 mp4 帧差候选触点半自动生成的特征脚本；触点位置经用户确认，回放时按图像模板重新定位，" +
                "不依赖固定坐标。 " + waitDesc + "。循环设置：${LoopPolicy.description(specRepeat)}。",
            repeatCount = specRepeat,
            actions = actions,
        )
    }
}
