/*
 * Runs a screen-recording session as a foreground service that is driven by intents. The
 * companion's start and stop send ACTION_START and ACTION_STOP, and onStartCommand routes these,
 * plus ACTION_UNDO from the notification, to begin, finishAndStop or an undo on the current
 * session. begin connects RecorderBus events to a RecordingSession that has a screenshot and OCR
 * enhancer, publishes state through the volatile companion fields, and starts the idle and
 * capability guard coroutines. It also shows a draggable overlay panel when overlay permission
 * exists. finishAndStop stops capture before compiling, then saves the script and raw events or
 * shows guidance, and finally tears everything down; onDestroy repeats that teardown as a fallback
 * and cancels the shared scope.
 */
package dev.nymph.auto.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.WindowManager
import android.widget.Toast

import dev.nymph.auto.NymphApp
import dev.nymph.auto.R
import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.recorder.RecordCodec
import dev.nymph.auto.core.recorder.RecordCompiler
import dev.nymph.auto.core.recorder.RecordabilityGuard
import dev.nymph.auto.core.store.ScriptStore
import dev.nymph.auto.engine.AutoClickService
import dev.nymph.auto.engine.OcrEngine
import dev.nymph.auto.engine.OcrEngineFactory
import dev.nymph.auto.recorder.RecordPanel
import dev.nymph.auto.recorder.RecorderBus
import dev.nymph.auto.recorder.RecordingSession
import dev.nymph.auto.ui.CoordinatePicker
import dev.nymph.auto.ui.MainActivity

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 录制的前台服务：常驻通知显示录制中 / 已记录数 / 撤销与停止按钮，有悬浮窗权限时另加浮窗面板。
 *
 *  - 空闲超时 **10 分钟自动停止并保存**。
 *  - 录制中状态经 companion 的 live* 字段暴露给同进程的其他界面读取。
 *
 * 流程：start(name)→begin()→[录制中]→停止→finishAndStop()
 *      →编译并保存脚本→toast→stopSelf()。
 */
class RecordingService : Service() {

    companion object {
        const val ACTION_START = "dev.nymph.auto.action.RECORD_START"
        const val ACTION_STOP = "dev.nymph.auto.action.RECORD_STOP"
        const val ACTION_UNDO = "dev.nymph.auto.action.RECORD_UNDO"
        const val EXTRA_NAME = "record_name"

        /** 10 分钟无操作 → 自动停止并保存。 */
        private const val IDLE_STOP_MS = 600_000L
        /**
         * Because the idle guard only checks every 30 s, auto-stop happens up to 30 s after the
         * 10-minute mark. For example, if the last event is 590 s before a tick, the stop waits
         * for the following tick, when idle is 620 s.
         */
        private const val IDLE_TICK_MS = 30_000L

        // 进程内单例状态，供主界面与服务间读取（同进程，volatile 保证可见性）。
        @Volatile var liveActive: Boolean = false
            /**
             * The private setters mean that only the service writes these fields; other screens
             * can only read them.
             */
            private set
        /** 是否已「进入目标 APP 并开始记录」。为 false 时录制在待命，通知据此提示用户切去目标 APP；区别于 [liveActive]=服务在跑。 */
        @Volatile var liveArmed: Boolean = false
            private set
        @Volatile var liveCount: Int = 0
            private set
        /**
         * This is an elapsedRealtime value, not a wall-clock time, so readers must compare it
         * against SystemClock.elapsedRealtime().
         */
        @Volatile var liveStartedAt: Long = 0L
            private set
        @Volatile var liveName: String = ""
            private set

        /**
         * 启动录制。[name] 仅用于给脚本命名；不传或为空白则用当前时间作默认名。
         */
        fun start(context: Context, name: String? = null) {
            val intent = Intent(context, RecordingService::class.java)
                .setAction(ACTION_START).putExtra(EXTRA_NAME, name)
            // startForegroundService obliges the service to call startForeground soon;
            // refreshForeground does that on both the failure path and the normal path of begin.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, RecordingService::class.java).setAction(ACTION_STOP)
            // Any exception from startService is swallowed, so stop quietly does nothing when the
            // service cannot be started.
            runCatching { context.startService(intent) }
        }
    }

    /**
     * SupervisorJob keeps a failing guard or toast coroutine from cancelling its siblings.
     * Main.immediate keeps the session fields on the main thread. onDestroy cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var panel: RecordPanel? = null
    private var panelParams: WindowManager.LayoutParams? = null
    private lateinit var wm: WindowManager

    private var session: RecordingSession? = null
    private var idleJob: Job? = null
    /**
     * startedAt is set in begin, and elapsedSec derives the panel timer from it.
     */
    private var startedAt = 0L
    private var pendingName = ""
    private var lastNotifyAt = 0L
    /**
     * These two fields hold the throttle state for scheduleNotify: the time of the last
     * notification post, and whether a delayed tail refresh is already queued.
     */
    private var notifyTailScheduled = false

    // 点击点附近的文本由本机 OCR 抓取，随录制留存。
    private var ocrEngine: OcrEngine? = null

    // 录制可行性探测：录到一半若目标界面已收不到捕获点击，告警并给替代建议。
    private var capabilityJob: Job? = null
    /**
     * Once this flag is set, it stops the capability loop and switches the notification text to
     * the warning.
     */
    private var capabilityWarned = false
    // 最近一次收到捕获事件的时刻；空闲守护协程据此判定「10 分钟无操作」自动停止。
    private var lastEventAt = 0L

    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        RunLog.i("Record", "录制服务已创建")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing and falls through to START_NOT_STICKY.
        when (intent?.action) {
            ACTION_START -> begin(intent.getStringExtra(EXTRA_NAME))
            ACTION_STOP -> finishAndStop()
            ACTION_UNDO -> {
                // With no session, undo counts as not undone, and the count shown drops to 0.
                val undone = session?.undo() == true
                liveCount = session?.count() ?: 0
                toast(if (undone) "已撤销上一步" else "没有可撤销的步骤")
                refreshPanel(); refreshForeground()
            }
        }
        // NOT_STICKY：被系统杀掉后不自动重启
        return START_NOT_STICKY
    }

    /** 启动录制：确认无障碍服务已连接，取参考屏幕，挂上事件监听并显示浮窗与通知。 */
    private fun begin(name: String?) {
        // A second START while recording only shows a toast; its name is ignored.
        if (session != null) { toast("已在录制中"); return }
        CoordinatePicker.dismiss()   // 同一时刻只一个覆盖层
        val acc = AutoClickService.live()
        if (acc == null) {
            RunLog.e("Record", "无障碍服务未连接，无法录制")
            // Started as a foreground service, it must go foreground before it stops.
            toast("请先开启无障碍服务"); refreshForeground(); stopSelf(); return
        }

        // The monotonic clock keeps elapsed and idle times correct if the user changes the wall
        // clock.
        startedAt = SystemClock.elapsedRealtime()
        pendingName = name?.takeUnless { it.isBlank() } ?: defaultName()

        // 参考屏幕取自无障碍服务；取不到则为 null。
        val frame = runCatching { acc.frame() }.getOrNull()
        // 打开录制器监听：本应用内操作不记录，切到目标 APP 后自动开始记录。
        RecorderBus.start(frame, packageName)

        // 进入/离开目标 APP 时同步待命状态到面板与通知。
        RecorderBus.setOnArmedChanged { armed ->
            liveArmed = armed
            RunLog.i("Record", if (armed) "已进入目标 APP，开始记录" else "录制待命中")
            refreshPanel(); refreshForeground()
        }

        // The count callback also stamps lastEventAt, which is the only thing that postpones the
        // idle auto-stop.
        val s = RecordingSession(scope, buildEnhancer()) { count ->
            liveCount = count
            lastEventAt = SystemClock.elapsedRealtime()  // 有操作即重置空闲计时
            // UI 更新切回主线程
            scope.launch(Dispatchers.Main.immediate) { refreshPanel(count); scheduleNotify() }
        }
        // The session is assigned before the guards start, because both guard loops exit as soon
        // as they see session == null.
        session = s
        RecorderBus.attach { e -> s.accept(e) }
        s.start()

        liveActive = true
        // This is read directly because the armed callback fires only on changes, and capture may
        // already be inside the target app.
        liveArmed = RecorderBus.armed   // 监听启动时可能已处于目标 APP
        liveCount = 0
        liveStartedAt = startedAt
        liveName = pendingName
        // Seeding lastEventAt with the start time makes the 10-minute idle window count from the
        // start of recording.
        lastEventAt = startedAt
        startIdleGuard()
        startCapabilityGuard()  // 录到一半再遇收不到点击的界面 → 告警 + 给替代录制路径
        showPanel()
        refreshForeground()
        RunLog.i("Record", "开始录制「$pendingName」：参考屏幕 ${frame?.width}×${frame?.height}" +
                "；待命中（本应用内操作不记录，切到目标 APP 自动开始）")
        // 无障碍生效配置快照，便于排查录制问题。
        RunLog.i("Record", "无障碍生效配置：${acc.effectiveConfig()}")
        toast("录制中：请照常操作其他 APP，点浮窗停止并保存")
    }

    /**
     * 为录制组装增强器：经无障碍截屏，并用本机 OCR 抓取点击点附近的文本。
     * 无障碍未连接时返回 null；OCR 不可用或识别失败时文本为 null，不影响录制本身。
     */
    private fun buildEnhancer(): RecordingSession.Enhancer? {
        // Without an accessibility connection, no enhancer is built, and the session records
        // without screenshots or OCR text.
        val acc = AutoClickService.live() ?: return null
        // Any engine left from an earlier session is released before a new one is created.
        closeOcr()
        // If creation fails, engine stays null, and ocrNear then returns null for every tap.
        val engine = runCatching { OcrEngineFactory.create(this) }.getOrNull()
        ocrEngine = engine
        return object : RecordingSession.Enhancer {
            override suspend fun screenshot(): Bitmap? = runCatching { acc.screenshotBitmap() }.getOrNull()
            override suspend fun ocrNear(bmp: Bitmap, x: Int, y: Int): String? {
                val eng = engine ?: return null
                if (!eng.available) return null
                // getOrElse returns null from ocrNear itself when recognition throws.
                val all = runCatching { eng.recognize(bmp) }.getOrElse { return null }
                // 取离点击点最近、且距离不超过 160px 的一段非空文本。
                return all.filter { it.text.isNotBlank() }
                    .minByOrNull { (it.cx - x).toLong().let { dx -> dx * dx } + (it.cy - y).toLong().let { dy -> dy * dy } }
                    ?.takeIf { (it.cx - x).toLong().let { dx -> dx * dx } + (it.cy - y).toLong().let { dy -> dy * dy } <=
                            25_600L }
                    ?.text
            }
        }
    }

    private fun closeOcr() {
        runCatching { ocrEngine?.close() }
        ocrEngine = null
    }

    private fun finishAndStop() {
        // STOP with no active session, such as a repeated stop, just ends the service.
        val s = session ?: run { stopSelf(); return }
        // 停止前先取可行性判读与诊断，录制为空时据此给出指引。
        val sig = RecorderBus.signal()
        val verdict = RecordabilityGuard.warningVerdict(sig)
        val diag = RecorderBus.diagnostics()
        RunLog.i("Record", "录制诊断：$diag")
        capabilityJob?.cancel(); capabilityJob = null
        RecorderBus.stop()   // 先停止捕获，再编译
        // Exceptions from finish are captured in result and reported in onFailure below.
        val result = runCatching { s.finish(pendingName, RecordCompiler()) }
        closeOcr()   // 编译结束，释放 OCR 资源
        // Clearing the session makes the guard loops exit at their next check and stops pending
        // notification tails from refreshing.
        session = null
        liveActive = false; liveArmed = false

        result.onSuccess { (script, report) ->
            if (script.actions.isEmpty()) {
                RunLog.w("Record", RecordabilityGuard.finishGuidance(verdict, diag))
                toast(RecordabilityGuard.finishToast(verdict))
            } else {
                // 原始事件流按时间戳归档到 recordings/。
                runCatching {
                    File(filesDir, "recordings").mkdirs()
                    File(filesDir, "recordings/${safeStamp()}.events.json")
                        .writeText(RecordCodec.encode(s.eventsForAudit()))
                }
                val store = ScriptStore(File(filesDir, "scripts"))
                runCatching { store.save(script) }
                    .onSuccess {
                        RunLog.i("Record", "已保存「${script.name}」：${report.oneLine()}")
                        toast("已保存「${script.name}」：${report.oneLine()}")
                    }
                    .onFailure {
                        RunLog.e("Record", "保存失败：${it.message}")
                        toast("保存失败：${it.message}")
                    }
            }
        }.onFailure {
            // 编译失败：记日志并提示
            RunLog.e("Record", "编译失败：${it.javaClass.simpleName}: ${it.message}")
            toast("保存失败：${it.message ?: it.javaClass.simpleName}")
        }

        // The panel and foreground teardown runs whether compilation succeeded or failed.
        hidePanel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** 空闲守护：每 [IDLE_TICK_MS] 检查一次，连续超过 [IDLE_STOP_MS] 无事件则自动停止并保存。 */
    private fun startIdleGuard() {
        // Any previous guard is cancelled so that only one idle loop runs at a time.
        idleJob?.cancel()
        idleJob = scope.launch {
            while (true) {
                delay(IDLE_TICK_MS)
                if (session == null) return@launch
                val idle = SystemClock.elapsedRealtime() - lastEventAt
                if (idle >= IDLE_STOP_MS) {
                    RunLog.w("Record", "录制空闲 ${idle / 60_000} 分钟无操作，自动停止并保存")
                    toast("长时间无操作，已自动停止录制并保存")
                    // finishAndStop leads through stopSelf to onDestroy, which cancels this scope;
                    // the return ends the loop in any case.
                    finishAndStop()
                    return@launch
                }
            }
        }
    }

    /**
     * 录制可行性探测：每 2s 查一次捕获信号，判定当前界面可能收不到点击时告警一次
     * （日志、浮窗提示、通知正文与 toast），之后不再打扰。
     */
    private fun startCapabilityGuard() {
        // The warned flag is reset so that each session can warn once.
        capabilityJob?.cancel(); capabilityWarned = false
        capabilityJob = scope.launch {
            while (session != null && !capabilityWarned) {
                delay(2_000)
                if (session == null) return@launch
                val sig = RecorderBus.signal()
                if (RecordabilityGuard.shouldWarnDuring(sig)) {
                    capabilityWarned = true
                    val verdict = RecordabilityGuard.warningVerdict(sig)
                    val msg = RecordabilityGuard.duringHint(verdict)
                    RunLog.w("Record", "录制可行性告警：${RecordabilityGuard.reason(verdict)}")
                    scope.launch(Dispatchers.Main.immediate) {
                        panel?.setHint(msg)
                        refreshForeground()   // 通知栏正文同步换成警示
                    }
                    // A blank hint skips the toast, but the log, panel and notification still
                    // change.
                    if (msg.isNotBlank()) toast(msg.replace('\n', ' '))
                    return@launch
                }
            }
        }
    }

    // ── 录制中浮窗 ────────────────────────────────────────────────
    private fun showPanel() {
        // showPanel does nothing if the panel already exists, so repeated calls add no second
        // overlay.
        if (panel != null) return
        // Without overlay permission, the notification actions are the only controls.
        if (!Settings.canDrawOverlays(this)) {
            RunLog.w("Record", "无悬浮窗权限，改用通知栏控制（不影响录制）")
            return
        }
        val view = RecordPanel(this)
        view.onStop = { finishAndStop() }
        // Unlike ACTION_UNDO, panel undo shows no toast.
        view.onUndo = {
            session?.undo()
            liveCount = session?.count() ?: 0
            refreshPanel(); refreshForeground()
        }

        val lp = WindowManager.LayoutParams().apply {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            format = PixelFormat.TRANSLUCENT
            // NOT_FOCUSABLE|NOT_TOUCH_MODAL：不抢焦点，放行面板外的触摸
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            // With TOP|END gravity, x is the distance from the right edge, so the panel starts 8dp
            // from the top-right corner.
            gravity = Gravity.TOP or Gravity.END
            x = dp(8); y = dp(8)
        }
        // The screen size is captured once here; later rotations do not change the drag bounds.
        val (sw, sh) = screenSize()
        // Position is clamped to the screen, with coerceAtLeast(1) covering a view not yet
        // measured. For example, with sw=1080, vw=200, lp.x=20 and dx=50, x becomes -30, which is
        // clamped to 0, pinning the panel to the right edge; maxOf(0, …) handles a view wider than
        // the screen.
        view.onDrag = { dx, dy ->
            val vw = view.width.coerceAtLeast(1); val vh = view.height.coerceAtLeast(1)
            // END 重力：x 为右边距，dx>0 时右边距减小；dy>0=向下→顶边距增大
            lp.x = (lp.x - dx).coerceIn(0, maxOf(0, sw - vw))
            lp.y = (lp.y + dy).coerceIn(0, maxOf(0, sh - vh))
            runCatching { wm.updateViewLayout(view, lp) }
        }
        // If addView fails, panel stays null, so refreshPanel and hidePanel do nothing.
        runCatching { wm.addView(view, lp) }
            .onFailure { RunLog.e("Record", "录制面板添加失败：${it.message}"); return }
        panel = view; panelParams = lp
        refreshPanel()
    }

    private fun hidePanel() {
        panel?.let { runCatching { wm.removeView(it) } }
        panel = null; panelParams = null
    }

    /**
     * The default count is evaluated at each call, so callers without a count read the live
     * session.
     */
    private fun refreshPanel(count: Int = session?.count() ?: 0) {
        panel?.setCount(count, elapsedSec())
    }

    /**
     * 通知刷新节流：距上次刷新不足 400ms 时只排一次 450ms 后的尾部刷新，
     * 合并窗口内的多次更新。
     */
    private fun scheduleNotify() {
        // For example, with the last post at t=1000 ms, an event at 1200 ms is within 400 ms, so a
        // tail is queued that fires at 1650 ms and absorbs any further events before then. An
        // event at 1500 ms would post immediately.
        if (SystemClock.elapsedRealtime() - lastNotifyAt >= 400) { refreshForeground(); return }
        if (!notifyTailScheduled) {
            notifyTailScheduled = true
            scope.launch { delay(450); notifyTailScheduled = false; if (session != null) refreshForeground() }
        }
    }

    /** 前台通知：录制中常驻，含停止/撤销按钮（独立于浮窗，浮窗没权限也能控）。 */
    private fun refreshForeground() {
        lastNotifyAt = SystemClock.elapsedRealtime()
        // Distinct request codes (11, 12, 13) keep the three PendingIntents from replacing one
        // another.
        val piOpen = PendingIntent.getActivity(
            this, 11, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val piStop = PendingIntent.getService(
            this, 12, Intent(this, RecordingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val piUndo = PendingIntent.getService(
            this, 13, Intent(this, RecordingService::class.java).setAction(ACTION_UNDO),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val count = session?.count() ?: 0
        // 正文按优先级：被拦警示 > 待命引导 > 尚无事件 > 已记录计数。
        val detail = when {
            capabilityWarned ->
                "⚠ 该界面可能收不到点击，详见日志页的替代路径"
            !liveArmed ->
                "待命：切到目标 APP 自动开始 · 点击器内操作不记录"
            count == 0 -> "请照常操作其他 APP · 不占用录屏权限"
            else -> "已记录 $count 个事件 · 不占用录屏权限"
        }
        val notif = Notification.Builder(this, NymphApp.CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("录制中：" + pendingName)
            .setContentText(detail)
            .setOngoing(true)
            .setContentIntent(piOpen)
            .addAction(Notification.Action.Builder(null, "撤销", piUndo).build())
            .addAction(Notification.Action.Builder(null, "停止并保存", piStop).build())
            .build()
        // From API 34, startForeground needs a type, here special use. Each call reposts id 2, so
        // the notification updates in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                2, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(2, notif)
        }
    }

    /**
     * The result is in whole seconds; integer division truncates.
     */
    private fun elapsedSec(): Long =
        (SystemClock.elapsedRealtime() - startedAt) / 1000

    /**
     * The dp value is truncated toward zero.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun screenSize(): Pair<Int, Int> {
        // Both branches give full display bounds, including system bars.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = wm.currentWindowMetrics.bounds
            b.width() to b.height()
        } else {
            val m = DisplayMetrics(); @Suppress("DEPRECATION") wm.defaultDisplay.getRealMetrics(m)
            m.widthPixels to m.heightPixels
        }
    }

    private fun toast(msg: String) {
        // Toasts are posted through the scope, so any queued after onDestroy cancels it are never
        // shown.
        scope.launch(Dispatchers.Main.immediate) { Toast.makeText(this@RecordingService, msg, Toast.LENGTH_LONG).show() }
    }

    /**
     * The default name has minute resolution, so two recordings started in the same minute share a
     * name.
     */
    private fun defaultName(): String =
        "录制 " + SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date())

    private fun safeStamp(): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())

    override fun onDestroy() {
        // 摘掉录制监听
        RecorderBus.stop()
        hidePanel()
        liveActive = false; liveArmed = false
        idleJob?.cancel(); idleJob = null
        capabilityJob?.cancel(); capabilityJob = null
        // Cancelling the scope also drops pending toasts and notification tails.
        scope.cancel()
        closeOcr()   // 服务销毁兜底，防 OCR 资源泄漏
        super.onDestroy()
    }

    /**
     * The service cannot be bound; it is controlled only through started intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
