/*
 * Turns raw accessibility and key events into numbered RecordEvents for one recording session.
 * start() resets every counter and creates a fresh RecordGate, but it also clears the callbacks,
 * so attach() and setOnArmedChanged() must be called after it. stop() drops the gate and the
 * callbacks, after which onEvent and onKey return at once. Each event goes through pass(), which
 * asks the gate to drop or accept it and fires the armed callback when the gate arms. Accepted
 * events go to emit(), which stamps the time since start, the next seq and the reference frame.
 */
package dev.nymph.auto.recorder

import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import dev.nymph.auto.core.recorder.RecordBounds
import dev.nymph.auto.core.recorder.RecordEvent
import dev.nymph.auto.core.recorder.RecordEventKind
import dev.nymph.auto.core.recorder.RecordGate
import dev.nymph.auto.core.recorder.RecordNode
import dev.nymph.auto.core.recorder.RecordabilityGuard
import dev.nymph.auto.engine.AutoClickService

/**
 * 录制事件总线：无障碍服务把收到的事件与按键交给这里。
 *
 * 录制期间（[start]..[stop]）经 [RecordGate] 过滤：本应用内的事件不记录，首个来自其他 APP 的
 * 事件开始记录；其余转为 [RecordEvent]（节点、中心点、参考屏幕尺寸/方向、递增 seq、时间）交给监听者。
 */
object RecorderBus {

    /**
     * Non-null only between start and stop; its presence is the on/off switch for capture.
     */
    private var gate: RecordGate? = null
    /**
     * The reference screen taken at start. When it is null, every event carries a screen size and
     * rotation of 0.
     */
    private var frame: AutoClickService.Frame? = null
    private var listener: ((RecordEvent) -> Unit)? = null
    private var onArmedChanged: ((Boolean) -> Unit)? = null
    /**
     * Starts at 0 on each start; emit advances it before use, so the first delivered event has seq
     * 1.
     */
    private var seq = 0L
    /**
     * The base for atMs and for the elapsed time in signal().
     */
    private var startedAt = 0L
    /** 最近一个事件的包名：按键事件不带包名，按它过闸。 */
    private var lastPackage = ""

    // 计数：全部事件 / 交互事件（点击、长按、滚动、输入）/ 窗口切换 / 已记录
    private var total = 0
    private var interactions = 0
    private var windows = 0
    /**
     * Counts emitted events even when no listener is attached.
     */
    private var recorded = 0

    /** 是否已进入目标 APP 并开始记录。 */
    val armed: Boolean get() = gate?.armed == true

    /** 开始捕获；[frame] 为参考屏幕，[selfPackage] 的事件不记录。 */
    fun start(frame: AutoClickService.Frame?, selfPackage: String) {
        this.frame = frame
        // Callbacks from an earlier session are dropped here, so consumers must register after
        // start.
        listener = null; onArmedChanged = null
        seq = 0; total = 0; interactions = 0; windows = 0; recorded = 0
        lastPackage = ""
        startedAt = SystemClock.elapsedRealtime()
        // A new gate restarts both the armed state and the count of dropped self events.
        gate = RecordGate(selfPackage)
    }

    /** 开始记录时回调（主线程，随无障碍事件而来）。 */
    fun setOnArmedChanged(callback: (Boolean) -> Unit) { onArmedChanged = callback }

    fun attach(listener: (RecordEvent) -> Unit) { this.listener = listener }

    /** 停止捕获并摘掉监听；可重复调用。 */
    fun stop() {
        // Nulling the gate is enough to make onEvent and onKey ignore everything. The counters are
        // kept, so diagnostics still describe the last session.
        gate = null; listener = null; onArmedChanged = null
    }

    /**
     * Snapshot for RecordabilityGuard: armed flag, interaction, window and total counts, and
     * milliseconds since start.
     */
    fun signal(): RecordabilityGuard.Signal =
        RecordabilityGuard.Signal(armed, interactions, windows, total, SystemClock.elapsedRealtime() - startedAt)

    fun diagnostics(): String =
        "全部事件 $total · 交互 $interactions · 窗口 $windows · 已记录 $recorded · " +
            "本应用内丢弃 ${gate?.droppedSelfCount() ?: 0} · ${if (armed) "已开始记录" else "待命"}"

    fun onEvent(event: AccessibilityEvent) {
        val g = gate ?: return
        // total counts every event while capturing, including the types the next step discards.
        total++
        val kind = when (event.eventType) {
            // Only these six event types are recorded; any other type returns here after being
            // counted in total.
            AccessibilityEvent.TYPE_VIEW_CLICKED -> RecordEventKind.CLICK
            AccessibilityEvent.TYPE_VIEW_LONG_CLICKED -> RecordEventKind.LONG_CLICK
            AccessibilityEvent.TYPE_VIEW_SCROLLED -> RecordEventKind.SCROLL
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> RecordEventKind.TEXT_INPUT
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> RecordEventKind.WINDOW_CHANGED
            AccessibilityEvent.TYPE_VIEW_FOCUSED -> RecordEventKind.FOCUS
            else -> return
        }
        val pkg = event.packageName?.toString() ?: ""
        // The package is remembered only when the event carries one, because onKey gates keys by
        // the last app seen. An empty package is still passed to the gate as empty.
        if (pkg.isNotEmpty()) lastPackage = pkg
        // Events the gate drops leave the interaction and window counters unchanged.
        if (!pass(g, pkg)) return
        when (kind) {
            // Focus events are recorded but counted as neither an interaction nor a window change.
            RecordEventKind.WINDOW_CHANGED -> windows++
            RecordEventKind.FOCUS -> {}
            else -> interactions++
        }
        // The live source node is preferred because it carries bounds. Without a source, the node
        // is built from the event's own fields and keeps default bounds.
        val node = event.source?.let { nodeOf(it, pkg) } ?: RecordNode(
            packageName = pkg,
            className = event.className?.toString() ?: "",
            text = event.text.joinToString(""),
            contentDesc = event.contentDescription?.toString() ?: "",
        )
        // When the bounds are not valid, the event is recorded at point 0,0.
        val b = node.bounds
        // Scroll deltas exist only from API 28; on older systems scrolls are recorded with zero
        // deltas.
        val scroll = kind == RecordEventKind.SCROLL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        emit(RecordEvent(
            kind = kind,
            node = node,
            x = if (b.valid) b.centerX else 0,
            y = if (b.valid) b.centerY else 0,
            dx = if (scroll) event.scrollDeltaX else 0,
            dy = if (scroll) event.scrollDeltaY else 0,
            text = if (kind == RecordEventKind.TEXT_INPUT) event.text.joinToString("") else "",
        ))
    }

    /** 按键：只记抬起，且只记回放能执行的键（名称同 KeyMapper）。 */
    fun onKey(event: KeyEvent) {
        val g = gate ?: return
        // Both key down and key up add to total, but only key up can be recorded.
        total++
        if (event.action != KeyEvent.ACTION_UP) return
        // Keys without a name in KEY_NAMES, such as volume keys, are not recorded.
        val name = KEY_NAMES[event.keyCode] ?: return
        // Keys are gated by the package of the most recent accessibility event.
        if (!pass(g, lastPackage)) return
        emit(RecordEvent(kind = RecordEventKind.KEY, keyName = name))
    }

    private fun pass(g: RecordGate, pkg: String): Boolean = when (g.accept(pkg)) {
        RecordGate.Decision.DROP_SELF, RecordGate.Decision.DROP_WAITING -> false
        // ARMED marks the first accepted event: the armed callback runs and the event is still
        // recorded.
        RecordGate.Decision.ARMED -> { onArmedChanged?.invoke(true); true }
        RecordGate.Decision.ACCEPT -> true
    }

    private fun emit(e: RecordEvent) {
        recorded++
        val f = frame
        // The listener receives a copy with the session fields filled in. When no listener is
        // attached, the copy is never built and seq does not advance, although recorded still
        // grows.
        listener?.invoke(e.copy(
            atMs = SystemClock.elapsedRealtime() - startedAt,
            seq = ++seq,
            screenW = f?.width ?: 0,
            screenH = f?.height ?: 0,
            rotation = f?.rotation ?: 0,
        ))
    }

    private fun nodeOf(n: AccessibilityNodeInfo, pkg: String): RecordNode {
        val r = Rect()
        // getBoundsInScreen fills r in screen pixels.
        n.getBoundsInScreen(r)
        // Missing node properties become empty strings; a missing package falls back to the
        // event's package.
        return RecordNode(
            viewId = n.viewIdResourceName ?: "",
            packageName = n.packageName?.toString() ?: pkg,
            className = n.className?.toString() ?: "",
            text = n.text?.toString() ?: "",
            contentDesc = n.contentDescription?.toString() ?: "",
            bounds = RecordBounds(r.left, r.top, r.right, r.bottom),
        )
    }

    /**
     * Maps key codes to the names stored in RecordEvent.keyName.
     */
    private val KEY_NAMES = mapOf(
        KeyEvent.KEYCODE_BACK to "返回键",
        KeyEvent.KEYCODE_HOME to "主页键",
        KeyEvent.KEYCODE_APP_SWITCH to "任务键",
        KeyEvent.KEYCODE_POWER to "电源键",
    )
}
