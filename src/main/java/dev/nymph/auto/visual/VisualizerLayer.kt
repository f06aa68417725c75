/*
 * Shows a full-screen overlay window that draws visual cues, behind one enabled gate made of the
 * config switch, the overlay permission and a successful addView. Cues enter through onCue into
 * the reducer, which makes the view visible and posts a Choreographer callback. Each doFrame asks
 * the reducer for a frame, hands it to the view, and reposts itself until a frame comes back
 * empty, then hides the view. The bounds of the latest frame are kept so activeBoundsPct can turn
 * them into a padded percentage rectangle. start, or updateConfig switching on, must run before
 * any cue is accepted; close and switching off both tear the window down through detach.
 */
package dev.nymph.auto.visual

import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.WindowManager

import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.vision.ImageMask
import dev.nymph.auto.core.visual.VisualConfig
import dev.nymph.auto.core.visual.VisualCue
import dev.nymph.auto.core.visual.VisualCueReducer

/**
 * 透明 TYPE_APPLICATION_OVERLAY 全屏画布；`FLAG_NOT_TOUCHABLE | NOT_FOCUSABLE`，不接收/持有焦点与触摸。
 * 绘制由 VisualCueReducer 在 Choreographer 帧回调中驱动。
 *
 * 「生效」门 [enabled]（配置开关 ∧ 悬浮窗权限 ∧ 窗口添加成功）：[updateConfig] / [onCue] / [doFrame]
 * 统一按它判定；[close] 与配置关闭均经 [detach] 撤窗并停帧回调。
 */
class VisualizerLayer(
    private val ctx: Context,
    private val configProvider: () -> VisualConfig,
) : Choreographer.FrameCallback {
    private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * The reducer starts from the config read at construction; later configs reach it through
     * updateConfig, and through onCue on every cue.
     */
    private val reducer = VisualCueReducer(configProvider())
    private var view: VisualizerView? = null
    private var attached = false
    /**
     * True while this object sits in Choreographer's queue, so startFrameLoop posts at most once
     * and stopFrameLoop removes only what was posted.
     */
    private var frameCallbackPosted = false

    /**
     * 唯一"生效"门。由 [start]/[updateConfig] 按配置重算；缺权限或窗口添加失败时在 [ensureAttached] 内清零，
     * [close] 时强制清零。
     */
    private var enabled = false

    fun updateConfig(cfg: VisualConfig) {
        reducer.updateConfig(cfg)
        // 配置开关跃迁：开 → 尝试挂窗（失败静默关闭、不重试）；关 → 立即撤窗。
        // Only a change of the switch acts; the same value twice in a row changes nothing.
        if (cfg.enabled && !enabled) {
            // 未授权 → ensureAttached 内部静默清门，后续 onCue/doFrame 自动跳过。
            enabled = true; ensureAttached()
        } else if (!cfg.enabled && enabled) {
            // 配置关闭 → 门关死 → 立刻撤窗。
            enabled = false; detach()
        }
        // 同步克制模式到 View。
        view?.setCurrentRestrained(cfg.restrained)
    }

    /** 按当下配置重置状态并重算门，需要时挂窗。 */
    fun start() {
        // 从 close() 的强制清门恢复：按配置重算门（未授权 → ensureAttached 内部再静默清门）。
        val cfg = configProvider()
        // Drops cues and mask bounds left from an earlier session, so a restart never redraws or
        // masks stale regions.
        reducer.clear(); lastBoundsPx = null
        enabled = cfg.enabled
        if (enabled) ensureAttached()
        view?.setCurrentRestrained(cfg.restrained)
    }

    private fun ensureAttached() {
        // Keeps a second switch-on, from start or updateConfig, from adding the same window again.
        if (attached) return
        // 缺权限 → 静默关闭本次会话（不抛、不弹、不重试、不引导授权）。
        if (!Settings.canDrawOverlays(ctx)) {
            RunLog.w("Visual", "缺少悬浮窗权限，动作可视化已静默关闭（脚本不受影响）")
            enabled = false
            return
        }
        val v = VisualizerView(ctx).apply {
            // 初始 GONE（不参与布局、不画）；仅有可见帧才 VISIBLE。
            visibility = View.GONE
        }
        // 不持焦、不收触摸、可铺满整屏（不受屏幕边界限制），硬件加速绘制。
        val lp = WindowManager.LayoutParams().apply {
            type = overlayType()
            format = PixelFormat.TRANSLUCENT
            flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            // 左上角对齐。
            gravity = Gravity.TOP or Gravity.START
        }
        try {
            wm.addView(v, lp)
        } catch (t: Throwable) {
            // 添加失败 → 静默关闭，不重试、不崩 overlay。
            RunLog.w("Visual", "可视化窗口添加失败：${t.javaClass.simpleName}，已静默关闭")
            enabled = false
            return
        }
        // These are set only after addView returns, so a failed add leaves nothing for detach to
        // remove.
        view = v; attached = true
    }

    /** 关闭可视化：清门、停帧回调、清空状态并撤窗。 */
    fun close() {
        // 强制清门：之后 onCue/doFrame 全被这一道门拦。
        enabled = false
        stopFrameLoop()
        reducer.clear(); lastBoundsPx = null
        detach()
    }

    // 撤窗 + 停帧回调，close() 与 updateConfig() 共用。可重复调用。
    private fun detach() {
        stopFrameLoop()
        view?.let {
            // attached means addView succeeded, even before the first layout pass. A failed removal
            // is only logged; view and attached are still reset below.
            runCatching { wm.removeView(it) }
                .onFailure { e -> RunLog.w("Visual", "移除可视化窗口失败：${e.javaClass.simpleName}") }
        }
        view = null
        attached = false
    }

    fun onCue(cue: VisualCue) {
        // 未生效或未挂窗时一律不入队、不抬 View。
        if (!enabled || !attached) return
        // The config is reread on every cue, so a provider change that never went through
        // updateConfig still reaches the reducer and the view.
        val cfg = configProvider(); reducer.updateConfig(cfg); view?.setCurrentRestrained(cfg.restrained)
        if (!cfg.accepts(cue.kind)) return      // 配置不接受该类 cue 时在入队前拒收
        runCatching { reducer.add(cue); view?.visibility = View.VISIBLE; startFrameLoop() }
            .onFailure { RunLog.w("Visual", "cue 入队失败：${it.javaClass.simpleName}") }
    }

    override fun doFrame(frameTimeNanos: Long) {
        // A frame callback fires once per post, so the flag is cleared first; this lets
        // startFrameLoop post again during this frame.
        frameCallbackPosted = false
        // 再验一次门，防撤销与本帧回调的竞态。
        if (!enabled || !attached) return
        // Integer division truncates; for example, 16_666_999_999 ns gives 16_666 ms.
        val nowMs = frameTimeNanos / 1_000_000
        // reducer.frame 异常时按空帧处理，不让异常打断 doFrame。
        val frame = runCatching { reducer.frame(nowMs) }.getOrNull() ?: VisualCueReducer.VisualFrame(emptyList(), null)
        lastBoundsPx = frame.boundsPx
        view?.let { v ->
            val cfg = configProvider(); v.setCurrentRestrained(cfg.restrained); v.stepBadge = cfg.stepBadgeEnabled
            runCatching { v.submit(frame) }
            // A non-empty frame reposts to keep the animation going; an empty one hides the view
            // and leaves no callback posted, so drawing resumes only on the next accepted cue.
            if (frame.isEmpty) v.visibility = View.GONE else startFrameLoop()
        }
    }

    /**
     * Pads the last bounds, clamps them to the screen and converts them to percentages. With
     * bounds [100, 200, 300, 400], density 2 (pad 88) and a 1000x2000 screen, the edges become 12,
     * 112, 388 and 488, giving 1.2, 5.6, 38.8 and 24.4 percent.
     */
    fun activeBoundsPct(screenW: Int, screenH: Int): ImageMask.RectPct? {
        // 未生效时不计算掩码。
        if (!enabled) return null
        val b = lastBoundsPx ?: return null
        if (screenW <= 0 || screenH <= 0) return null
        val l = (b[0] - padPx).coerceAtLeast(0f); val t = (b[1] - padPx).coerceAtLeast(0f)
        val r = (b[2] + padPx).coerceAtMost(screenW.toFloat()); val bo = (b[3] + padPx).coerceAtMost(screenH.toFloat())
        // Clamping can invert a box lying wholly off-screen. For example, a left edge past screenW
        // ends with r below l, which returns null.
        if (r <= l || bo <= t) return null
        return ImageMask.RectPct(l * 100.0 / screenW, t * 100.0 / screenH, r * 100.0 / screenW, bo * 100.0 / screenH)
    }
    // 掩码四周外扩的边距（44dp）。
    private val padPx: Float = 44f * ctx.resources.displayMetrics.density

    private fun overlayType(): Int = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

    /**
     * Both loop helpers go through the frameCallbackPosted flag, so repeated calls from onCue,
     * doFrame, detach or close post or remove at most one callback.
     */
    private fun startFrameLoop() {
        if (frameCallbackPosted) return
        frameCallbackPosted = true
        Choreographer.getInstance().postFrameCallback(this)
    }

    private fun stopFrameLoop() {
        if (frameCallbackPosted) {
            Choreographer.getInstance().removeFrameCallback(this)
            frameCallbackPosted = false
        }
    }

    // 最近一帧可见 cue 的屏幕像素范围（left, top, right, bottom）；无可见像素则 null。
    @Volatile private var lastBoundsPx: FloatArray? = null
}
