/*
 * Shows a draggable crosshair picker over other apps and reports the chosen screen pixel, or a
 * two-corner region, to the caller. show() replaces any open session, stores a callback built by
 * buildDeliver, and starts a PickerSession that adds a full-screen overlay window plus one or two
 * handle windows. Handle drags are coalesced into at most one commit per display frame. confirm()
 * hands the result to deliverPoint or deliverRegion, which record it in lastResult or lastRegion,
 * bump resultSeq, close every session and only then run the callback. Geometry such as clamping,
 * snapping offsets and percentages comes from PickerGeometry.
 */
package dev.nymph.auto.ui

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Choreographer
import android.view.Gravity
import android.view.WindowManager
import dev.nymph.auto.core.vision.PickerGeometry
import dev.nymph.auto.engine.AutoClickService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.Collections
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 坐标拾取浮层：几何计算由 PickerGeometry 的纯函数负责，这里只装配。
 *
 * 如果 [onPicked] / [onRegionPicked] 都为 null，则只能通过 [peek] 读取结果。
 */
object CoordinatePicker {

    // ───────────────────────── public API ─────────────────────────

    /** 显示拾取浮层。返回是否成功显示（无悬浮窗权限为 false）。 */
    fun show(
        context: Context,
        initialPct: Pair<Double, Double>? = null,
        mode: PickerMode = PickerMode.POINT,
        snap: SnapProvider? = null,
        onRegionPicked: ((PickerRegion) -> Unit)? = null,
        onPicked: ((PickerResult) -> Unit)? = null,
    ): Boolean {
        // Returns before touching any state, so a picker that is already open stays open when
        // overlay permission is missing.
        if (!Settings.canDrawOverlays(context)) return false
        // dismissAll does not clear deliver, so the previous session's callback is replaced here
        // without ever being invoked.
        dismissAll()
        deliver = buildDeliver(onPicked, onRegionPicked)
        // The session keeps the application context rather than the context passed in.
        val s = PickerSession(context.applicationContext, mode, snap)
        // If start throws, for example because addView is rejected, detach removes whichever
        // windows its added-flags say were attached, and the callback is dropped; session stays
        // null from dismissAll.
        return try {
            s.start(initialPct)
            session = s
            liveSessions.add(s)
            true
        } catch (t: Throwable) {
            runCatching { s.detach() }
            deliver = null
            false
        }
    }

    /** Cancel the picker if it’s open. */
    fun dismiss() {
        deliver = null
        dismissAll()
    }

    /** Peek the last finished point selection. */
    val peek: PickerResult? get() = lastResult
    /**
     * Survives dismiss and later sessions; it is only overwritten by the next confirmed point.
     */
    @Volatile var lastResult: PickerResult? = null
        private set
    /** Last finished region selection. */
    @Volatile
    var lastRegion: PickerRegion? = null
        private set

        /**
         * 外部轮询用的自增序号——每交付一次选择就 +1。如果只 peek [lastResult]，
         * 调用方拿不到"这是一次新选择还是上次的残留"。调用方记下 [resultSeq]，发现变化
         * 再读 [peek]，就能可靠地接住每个新图钉。
         */
        @Volatile
        var resultSeq: Int = 0
            private set

    /**
     * True only between a successful start and the next dismissAll, since session is assigned
     * after start returns.
     */
    val isShowing: Boolean get() = session != null

    // ───────────────────────── internal state ─────────────────────────

    @Volatile private var session: PickerSession? = null
    /**
     * Every session that has not been detached yet; dismissAll drains it.
     */
    private val liveSessions = Collections.synchronizedList(mutableListOf<PickerSession>())
    /**
     * Single pending callback shared by all sessions; cleared before it runs, so each pick reaches
     * the caller at most once.
     */
    @Volatile private var deliver: ((PickerResult?, PickerRegion?) -> Unit)? = null

    private fun dismissAll() {
        session = null
        // The list is copied and cleared under its lock, and detach runs outside the lock;
        // detach's own remove(this) then finds nothing.
        val copy = synchronized(liveSessions) { liveSessions.toList().also { liveSessions.clear() } }
        // runCatching keeps one failing detach from stopping the rest.
        copy.forEach { runCatching { it.detach() } }
    }

    internal fun deliverPoint(r: PickerResult) {
        lastResult = r
        resultSeq++
        val cb = deliver
        deliver = null
        dismiss()
        cb?.invoke(r, null)
    }

    internal fun deliverRegion(r: PickerRegion) {
        lastRegion = r
        resultSeq++
        val cb = deliver
        deliver = null
        dismiss()
        cb?.invoke(null, r)
    }

    private fun buildDeliver(
        onPicked: ((PickerResult) -> Unit)?,
        onRegionPicked: ((PickerRegion) -> Unit)?,
    ): ((PickerResult?, PickerRegion?) -> Unit)? = when {
        // With no callbacks, results are only reachable through peek, lastRegion and resultSeq.
        onPicked == null && onRegionPicked == null -> null
        else -> { r, region ->
            when {
                // A point goes to onPicked when present, otherwise it is turned into a one-pixel
                // region; a region goes to onRegionPicked, otherwise its center becomes a point.
                r != null && onPicked != null -> onPicked(r)
                r != null && onRegionPicked != null -> onRegionPicked(toSingleRegion(r))
                region != null && onRegionPicked != null -> onRegionPicked(region)
                region != null && onPicked != null -> onPicked(toCenterPoint(region))
                else -> Unit
            }
        }
    }

    /** POINT 模式下的"点" → 1×1 region。宽高保持原屏幕分辨率。 */
    private fun toSingleRegion(r: PickerResult): PickerRegion {
        // Right and bottom are exclusive and capped at the screen size: x 500 gives 500..501, x
        // 1079 on a 1080-wide screen gives 1079..1080.
        return PickerRegion(
            r.xPx,
            r.yPx,
            minOf(r.widthPx, r.xPx + 1),
            minOf(r.heightPx, r.yPx + 1),
            r.widthPx,
            r.heightPx,
        )
    }

    /**
     * Integer division floors the midpoint: left 100 and right 301 give x 200.
     */
    private fun toCenterPoint(reg: PickerRegion): PickerResult {
        return PickerResult(
            xPx = (reg.leftPx + reg.rightPx) / 2,
            yPx = (reg.topPx + reg.bottomPx) / 2,
            widthPx = reg.widthPx,
            heightPx = reg.heightPx,
        )
    }

    /** Owns one running picker session. */
    private class PickerSession(
        private val ctx: Context,
        private val mode: PickerMode,
        private val snap: SnapProvider?,
    ) {
        /**
         * Main.immediate keeps screenshot work on the main thread, and the SupervisorJob stops one
         * failed job from cancelling the scope.
         */
        private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        private val d = ctx.resources.displayMetrics.density
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        /**
         * Fixed at construction and never below 1; a rotation during the session does not update
         * them.
         */
        private val screenW: Int
        private val screenH: Int

        /**
         * Cross (crossX, crossY) is the main point and first region corner; (bX, bY) is the second
         * corner, all in screen pixels.
         */
        private var crossX = 0f
        private var crossY = 0f
        private var bX = 0f
        private var bY = 0f

        private val overlay = PickerOverlayView(ctx)
        private val handle = PickerHandleView(ctx)
        /**
         * Created only once region mode is used; null in point mode.
         */
        private var second: PickerHandleView? = null

        private val overlayLp: WindowManager.LayoutParams
        private val handleLp = baseParams().apply { val size = PickerHandleView.collapsedSize(d); width = size; height = size; gravity = Gravity.TOP or Gravity.START }
        private var secondLp: WindowManager.LayoutParams? = null

        /**
         * These flags record which windows are really attached, so updates and detach never touch
         * a view the WindowManager does not hold.
         */
        private var addedOverlay = false
        private var addedHandle = false
        private var addedSecond = false

        // 拖动提交策略的两个状态同时只会有一个是"活的"（按照 [pendingIsRegion]）。
        // [frameScheduled] 防止同一帧重复提交，[pendingValid] 标记是否有未提交的帧。
        private var pendingX = 0f
        private var pendingY = 0f
        private var pendingIsRegion = false
        private var pendingValid = false
        private var frameScheduled = false
        /**
         * The flag is cleared before committing, so a MOVE that arrives during the commit can post
         * the next frame.
         */
        private val frameCallback = Choreographer.FrameCallback {
            frameScheduled = false
            commitPending()
        }

        // 拖动时保留"手指落点距交点中心的偏移"，不吸附到中心。
        private var grabOffX = 0f
        private var grabOffY = 0f
        private var regionGrabOffX = 0f
        private var regionGrabOffY = 0f

        init {
            // On API 30+ the current window bounds are used; older versions read the real display
            // metrics, which include system decorations.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val r = wm.currentWindowMetrics.bounds
                screenW = max(1, r.width()); screenH = max(1, r.height())
            } else {
                val dm = DisplayMetrics(); @Suppress("DEPRECATION") wm.defaultDisplay.getRealMetrics(dm)
                screenW = max(1, dm.widthPixels); screenH = max(1, dm.heightPixels)
            }

            overlay.mode = mode
            overlay.screenW = screenW; overlay.screenH = screenH

            crossX = screenW / 2f; crossY = screenH / 2f
            // 第二个手柄初始放在交点往右下偏移一点，避免堆叠
            bX = PickerGeometry.clamp(crossX + d * 110f, screenW)
            bY = PickerGeometry.clamp(crossY + 110f * d, screenH)

            // The overlay spans the whole screen but is not touchable, so touches pass through it
            // and only the handle windows receive them.
            overlayLp = baseParams().apply { flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE; width = WindowManager.LayoutParams.MATCH_PARENT; height = WindowManager.LayoutParams.MATCH_PARENT }
            handle.mode = mode
            // In region mode the second handle is prepared here but added in start, after the main
            // handle.
            if (mode == PickerMode.REGION) ensureSecond(addNow = false)
            // Gives the layout params coordinates before any window is added.
            positionParams()
        }

        private fun baseParams() = WindowManager.LayoutParams().apply {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            format = PixelFormat.TRANSLUCENT
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        }

        /**
         * Meant to run once per session: wires callbacks, then adds overlay, main handle and
         * second handle in that order.
         */
        fun start(initialPct: Pair<Double, Double>?) {
            // 拖动时保留"手指落点偏移"——一开始手指没落在图钉中心，那就保持原偏差。
            // 各自记一份偏移：主交点 / 第二「两点框选」手柄。
            handle.onGrab = { fx, fy ->
                grabOffX = PickerGeometry.grabOffset(fx.toFloat(), crossX)
                grabOffY = PickerGeometry.grabOffset(fy.toFloat(), crossY)
            }
            handle.onDragTo = { x, y -> moveCrossTo(x.toFloat(), y.toFloat()) }
            handle.onDragEnd = { flushPending() }
            handle.onAction = { onAction(it) }
            // Resizing the handle window is followed by placeHandles, which recenters it on the
            // cross for its new size.
            handle.onExpandedChanged = { expanded ->
                if (expanded) {
                    handleLp.width = PickerHandleView.expandedW(d)
                    handleLp.height = PickerHandleView.expandedH(d)
                } else {
                    val size = PickerHandleView.collapsedSize(d)
                    handleLp.width = size
                    handleLp.height = size
                }
                placeHandles()
                applyCross()
            }

            // When given, the cross starts where PickerGeometry.px puts it and the second corner
            // is re-offset from there.
            if (initialPct != null) {
                crossX = PickerGeometry.px(initialPct.first, screenW)
                crossY = PickerGeometry.px(initialPct.second, screenH)
                bX = PickerGeometry.clamp(crossX + d * 110f, screenW)
                bY = PickerGeometry.clamp(crossY + d * 110f, screenH)
            }
            positionParams()
            // Each added-flag is set only if addView returned without throwing, which show's
            // failure path relies on.
            wm.addView(overlay, overlayLp).also { addedOverlay = true }
            wm.addView(handle, handleLp).also { addedHandle = true }

            // 框选模式的第二手柄现在才 addView。
            second?.let { s -> secondLp?.let { wm.addView(s, it); addedSecond = true } }
            applyCross()
        }

        private fun positionParams() {
            // The window's top-left is the point minus half its size, kept on screen: x 10 with
            // width 48 gives -14, coerced to 0; max(0, …) covers a window wider than the screen.
            handleLp.x = (crossX.roundToInt() - handleLp.width / 2).coerceIn(0, max(0, screenW - handleLp.width))
            handleLp.y = (crossY.roundToInt() - handleLp.height / 2).coerceIn(0, max(0, screenH - handleLp.height))
            secondLp?.let { l ->
                l.x = (bX.roundToInt() - l.width / 2).coerceIn(0, max(0, screenW - l.width))
                l.y = (bY.roundToInt() - l.height / 2).coerceIn(0, max(0, screenH - l.height))
            }
        }

        private fun placeHandles() {
            positionParams()
            if (addedHandle) runCatching { wm.updateViewLayout(handle, handleLp) }
            if (addedSecond) second?.let { s -> secondLp?.let { runCatching { wm.updateViewLayout(s, it) } } }
        }

        /**
         * Pushes the current coordinates to both views and the readout, then asks for a magnifier
         * frame, which is throttled.
         */
        private fun applyCross() {
            overlay.crossX = crossX; overlay.crossY = crossY
            overlay.regionA = floatArrayOf(crossX, crossY); overlay.regionB = floatArrayOf(bX, bY)
            handle.readout = "X ${crossX.roundToInt()}  Y ${crossY.roundToInt()} · " +
                    "${PickerGeometry.fmt4(PickerGeometry.pct(crossX.roundToInt(), screenW))}% / " +
                    "${PickerGeometry.fmt4(PickerGeometry.pct(crossY.roundToInt(), screenH))}%"
            overlay.invalidate(); handle.invalidate()
            scheduleShot()
        }

        private fun onAction(a: HandleAction) {
            when (a) {
                HandleAction.CONFIRM -> confirm()
                // Goes through the outer dismiss, which clears the callback, so cancelling
                // delivers nothing and leaves lastResult unchanged.
                HandleAction.CANCEL -> CoordinatePicker.dismiss()
                HandleAction.MODE -> setMode(if (overlay.mode == PickerMode.POINT) PickerMode.REGION else PickerMode.POINT)
                // Turning the magnifier on forces a screenshot past the 150 ms throttle.
                HandleAction.MAGNIFIER -> { overlay.magnifierEnabled = !overlay.magnifierEnabled; handle.magnifierOn = overlay.magnifierEnabled; if (overlay.magnifierEnabled) scheduleShot(true); overlay.invalidate(); handle.invalidate() }
                HandleAction.SNAP -> { overlay.snapOn = !overlay.snapOn; handle.snapOn = overlay.snapOn; overlay.invalidate(); handle.invalidate() }
                HandleAction.RULER -> { overlay.rulersEnabled = !overlay.rulersEnabled; handle.rulersOn = overlay.rulersEnabled; overlay.invalidate(); handle.invalidate() }
                // 方向键走 PickerGeometry.drag 微调
                HandleAction.UP -> nudge(0, -1)
                HandleAction.DOWN -> nudge(0, 1)
                HandleAction.LEFT -> nudge(-1, 0)
                HandleAction.RIGHT -> nudge(+1, 0)
            }
        }

        /**
         * Arrow keys move only the cross and commit at once, without the frame callback.
         */
        private fun nudge(dx: Int, dy: Int) {
            val (nx, ny) = PickerGeometry.drag(crossX, crossY, dx, dy, screenW, screenH)
            crossX = nx; crossY = ny; placeHandles(); applyCross()
        }

        /**
         * The session is already started here, so entering region mode adds the second window
         * immediately; leaving it removes the window and forgets the handle, while bX and bY keep
         * their values for the next time.
         */
        private fun setMode(next: PickerMode) {
            overlay.mode = next; handle.mode = next
            if (next == PickerMode.REGION) {
                ensureSecond(addNow = true)
            } else {
                // 切回点位模式 → 摘掉已显示的第二手柄，回到单点标准态。
                second?.let { s ->
                    if (addedSecond) runCatching { wm.removeViewImmediate(s) }
                    second = null
                    secondLp = null
                    addedSecond = false
                }
            }
            placeHandles(); applyCross(); handle.invalidate()
        }

        /**
         * 首次进入「两点框选」时**才**创建第二手柄窗口（[addNow]=true 时直接 addView）。
         * 点位模式下整个会话都不碰第二窗口。
         */
        private fun ensureSecond(addNow: Boolean) {
            // No-op when the second handle already exists.
            if (second == null) {
                val size = PickerHandleView.collapsedSize(d)
                val s = PickerHandleView(ctx)
                // 第二手柄只是一颗「第二点」——不允许展开。
                s.allowExpand = false; s.mode = PickerMode.REGION
                val lp = baseParams().apply {
                    width = size
                    height = size
                    gravity = Gravity.TOP or Gravity.START
                }
                s.onGrab = { fx, fy ->
                    regionGrabOffX = PickerGeometry.grabOffset(fx.toFloat(), bX)
                    regionGrabOffY = PickerGeometry.grabOffset(fy.toFloat(), bY)
                }
                s.onDragTo = { x, y -> moveRegionTo(x.toFloat(), y.toFloat()) }
                s.onDragEnd = { flushPending() }
                second = s; secondLp = lp
                positionParams()
                if (addNow) {
                    runCatching { wm.addView(s, lp) }
                    addedSecond = true
                }
            }
        }

        /**
         * Only the cross is snapped, when snapping is on and the provider returns a value; the
         * result is clamped to valid pixels, e.g. 1079.6 rounds to 1080 and becomes 1079 on a
         * 1080-wide screen.
         */
        private fun confirm() {
            var cx = crossX.roundToInt(); var cy = crossY.roundToInt()
            if (overlay.snapOn) { val sn = snap?.snap(cx, cy); if (sn != null) { cx = sn.first; cy = sn.second } }
            cx = cx.coerceIn(0, screenW - 1); cy = cy.coerceIn(0, screenH - 1)
            if (overlay.mode == PickerMode.REGION) {
                // The second corner is used unsnapped and unrounded.
                val r = PickerGeometry.normalizeRegion(cx.toFloat(), cy.toFloat(), bX, bY, screenW, screenH)
                CoordinatePicker.deliverRegion(PickerRegion(
                    r.l, r.t, r.r, r.b,
                    screenW, screenH,
                    PickerGeometry.regionExpr(r, screenW, screenH),
                ))
            } else {
                CoordinatePicker.deliverPoint(PickerResult(
                    xPx = cx, yPx = cy,
                    widthPx = screenW, heightPx = screenH
                ))
            }
        }

        /**
         * Time of the last screenshot request; a skipped request is not retried later, so the next
         * applyCross has to trigger it.
         */
        private var lastShotAt = 0L
        private fun scheduleShot(force: Boolean = false) {
            if (!overlay.magnifierEnabled) return
            val now = SystemClock.elapsedRealtime()
            // Unforced requests within 150 ms of the previous one are dropped.
            if (!force && now - lastShotAt < 150) return; lastShotAt = now
            scope.launch {
                // Any failure, or no live service, yields a null bitmap.
                val bmp = runCatching { AutoClickService.live()?.screenshotBitmap() }.getOrNull()
                overlay.magnifierBitmap = bmp; overlay.invalidate()
            }
        }

        /**
         * 拖动提交：rawX/rawY 是手指 raw 坐标，结合抓取偏移 [grabOffX]/[grabOffY]
         * 换算出图钉位置。
         *
         * 提交策略：所有移动事件只写入 pending，Choreographer.FrameCallback 每帧最多
         * 真正 applyCross() 一次。同帧里的中间事件直接被覆盖掉，不再每次 MOVE 都跑一遍
         * updateViewLayout + draw。抬手时 [flushPending] 同步写入并移除尚未 fire 的帧回调。
         */
        private fun moveCrossTo(rawX: Float, rawY: Float) {
            val px = PickerGeometry.placeFromGrab(rawX, grabOffX, screenW)
            val py = PickerGeometry.placeFromGrab(rawY, grabOffY, screenH)
            // Moves rejected by PickerGeometry.shouldCommit leave the pending state untouched.
            if (!PickerGeometry.shouldCommit(px - crossX, py - crossY)) return
            // Overwrites any earlier pending move; when both handles move in one frame only the
            // latest target is committed.
            pendingX = px; pendingY = py; pendingIsRegion = false; pendingValid = true
        scheduleFrame()
    }

    /** 同上，专给第二「两点框选」手柄用。共用同一份 pending/frameCallback 机制。 */
    private fun moveRegionTo(rawX: Float, rawY: Float) {
    val px = PickerGeometry.placeFromGrab(rawX, regionGrabOffX, screenW)
    val py = PickerGeometry.placeFromGrab(rawY, regionGrabOffY, screenH)
        // Same gate as the cross, measured against the second corner.
        if (!PickerGeometry.shouldCommit(px - bX, py - bY)) return
            pendingX = px; pendingY = py; pendingIsRegion = true; pendingValid = true
        scheduleFrame()
    }
/**
 * At most one frame callback is posted until it fires or is removed.
 */
private fun scheduleFrame() {
        if (frameScheduled) return
        frameScheduled = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    private fun commitPending() {
        // Guards against a commit after flushPending or detach already consumed the pending move.
        if (!pendingValid) return
        pendingValid = false
        if (pendingIsRegion) { bX = pendingX; bY = pendingY }
        else { crossX = pendingX; crossY = pendingY }
        placeHandles(); applyCross()
    }

    /**
     * Called on drag end so the final finger position is applied synchronously, before any CONFIRM
     * can read it.
     */
    private fun flushPending() {
        if (frameScheduled) {
            runCatching { Choreographer.getInstance().removeFrameCallback(frameCallback) }
            frameScheduled = false
        }
        commitPending()
    }

    /**
     * Safe to call twice: scope, frame callback and added-flags are reset, so a second call
     * removes nothing. Cancelling the scope stops a pending screenshot from writing into a removed
     * overlay.
     */
    fun detach() {
        scope.cancel()
        // 取消尚未 fire 的帧回调，避免已 removeViewImmediate 的窗口又被 commit 一次。
        if (frameScheduled) {
            runCatching { Choreographer.getInstance().removeFrameCallback(frameCallback) }
            frameScheduled = false
        }
        pendingValid = false
        CoordinatePicker.liveSessions.remove(this)
        // 只移除已添加的窗口
        if (addedSecond) second?.let { runCatching { wm.removeViewImmediate(it) } }
        if (addedHandle) runCatching { wm.removeViewImmediate(handle) }
        if (addedOverlay) runCatching { wm.removeViewImmediate(overlay) }
        addedSecond = false
        addedHandle = false
        addedOverlay = false
    }
}
}
