/*
 * Runs one stored script at a time as a foreground service. start loads the script from the
 * "scripts" folder under filesDir and checks that the accessibility service is live. It then shows
 * the overlays and builds and runs a ScriptRunner on a background coroutine, while the main thread
 * only touches views and the notification. State moves from IDLE to RUNNING in start, between
 * RUNNING and PAUSED in toggle, and back to IDLE through finish. finish runs when the run job
 * completes, when stopRun finds nothing running, or when loading fails. setState is the one path
 * that updates liveState together with the ball, the panel and the notification text.
 */
package dev.nymph.auto.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import dev.nymph.auto.NymphApp
import dev.nymph.auto.R
import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.runner.CapabilityMatrix
import dev.nymph.auto.core.runner.CapabilitySnapshot
import dev.nymph.auto.core.store.ScriptStore
import dev.nymph.auto.core.vision.ImageMask
import dev.nymph.auto.engine.AutoClickService
import dev.nymph.auto.engine.NodeFinder
import dev.nymph.auto.runner.ScriptRunner
import dev.nymph.auto.ui.BallPanel
import dev.nymph.auto.ui.FloatBall
import dev.nymph.auto.ui.MainActivity
import dev.nymph.auto.visual.VisualSettings
import dev.nymph.auto.visual.VisualizerLayer

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 运行脚本的前台服务：按脚本名从脚本库读出脚本交给 [ScriptRunner]，运行期间常驻通知（含停止按钮），
 * 有悬浮窗权限时显示悬浮球（点按暂停 / 继续，长按展开控制面板）与动作可视化层。
 *
 * 运行状态经 companion 的 live* 字段暴露给同进程的主界面轮询。
 */
class RunnerService : Service() {

    /**
     * PAUSED is entered only from RUNNING through toggle. IDLE is restored by finish or onDestroy.
     */
    enum class State { IDLE, RUNNING, PAUSED }

    companion object {
        /**
         * The notification's stop action sends this action. onStartCommand checks it before
         * looking for a script name.
         */
        const val ACTION_STOP = "dev.nymph.auto.action.STOP"
        private const val EXTRA_NAME = "script_name"
        /**
         * Every refreshForeground call reuses this id, so each call replaces the one notification
         * instead of adding another.
         */
        private const val NM_ID = 1
        private const val TAG = "Runner"

        /**
         * Only the service writes these, through the private setters. They are volatile so that
         * code polling from other threads sees the latest values.
         */
        @Volatile var liveState: State = State.IDLE
            private set
        @Volatile var liveScriptName: String = ""
            private set

        /** 运行脚本库中名为 [name] 的脚本（调用方须先存盘）。 */
        fun startByName(context: Context, name: String) {
            val intent = Intent(context, RunnerService::class.java).putExtra(EXTRA_NAME, name)
            // Every request goes through onStartCommand. A second name sent while a job is active
            // is refused in start with a toast.
            context.startForegroundService(intent)
        }
    }

    /**
     * SupervisorJob keeps a failed child, such as a run that throws, from cancelling the scope.
     * Later toast and finish launches therefore still run. The scope is cancelled only in
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var wm: WindowManager
    private var visualizer: VisualizerLayer? = null
    private var ball: FloatBall? = null
    private var panel: BallPanel? = null
    /**
     * Assigned inside the background coroutine and read on the main thread by toggle and stopRun.
     * It stays null until the ScriptRunner has been built, and pause, resume or interruptJs calls
     * made before then do nothing.
     */
    @Volatile private var runner: ScriptRunner? = null
    /**
     * The completion handler in start compares this reference by identity, so only the current job
     * can trigger finish.
     */
    private var job: Job? = null
    /**
     * finish does not clear this. toggle's IDLE branch restarts the script under this name.
     */
    private var lastName = ""

    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> stopRun()
            else -> intent?.getStringExtra(EXTRA_NAME)?.let { start(it) }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to pass it a null intent. A null intent here simply does nothing.
        return START_NOT_STICKY
    }

    private fun start(name: String) {
        // A second start while a job is still active is refused, and the toast names the script
        // already running.
        if (job?.isActive == true) { toast("已有脚本在运行：$liveScriptName"); return }
        lastName = name
        liveScriptName = name
        // 前台服务须尽快进入前台，失败路径也先进前台再退出。
        refreshForeground()
        // A null service or a script that fails to load both end in finish. runCatching turns any
        // load exception into null. finish also removes the notification just posted.
        val svc = AutoClickService.live()
        val script = runCatching { ScriptStore(File(filesDir, "scripts")).load(name) }.getOrNull()
        if (svc == null || script == null) {
            val msg = if (svc == null) "无障碍服务未连接，无法运行" else "脚本「$name」读取失败"
            RunLog.e(TAG, msg); toast(msg)
            finish(); return
        }
        showBall()
        // The layer is created on the first run and then reused by later runs of this service
        // instance.
        val vis = visualizer ?: VisualizerLayer(this) { VisualSettings.load(this) }.also { visualizer = it }
        vis.start()
        // a11yOnline is true because svc was checked to be non-null. Screenshots count as
        // supported on Android 11 (R) and above. The page counts as sensitive when NodeFinder
        // finds at least one sensitive node. Without overlay permission, panel is null and the
        // tier is not shown.
        panel?.setTier(CapabilityMatrix.describe(CapabilityMatrix.tierOf(CapabilitySnapshot(
            a11yOnline = true,
            screenshotSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R,
            sensitivePageDetected = NodeFinder().countSensitiveNodes() > 0,
        ))))
        // Called after showBall, so a freshly added ball and panel receive RUNNING at once.
        setState(State.RUNNING)
        RunLog.i(TAG, "开始运行「${script.name}」")
        // 执行器（含 OCR 模型与 JS 运行时）在后台建立并执行，主线程只管界面。
        val j = scope.launch(Dispatchers.Default.limitedParallelism(1)) {
            // onCue and onWait are called from the background. Each one hops back to the main
            // thread through scope.launch before touching a view.
            val r = ScriptRunner(this@RunnerService, svc, ::overlayRects,
                onCue = { cue -> scope.launch { vis.onCue(cue) } },
                onWait = { w -> scope.launch { panel?.setWait(w) } })
            // The runner is published only after construction. A stop during construction
            // therefore cancels the job without calling interruptJs.
            runner = r
            r.run(script)
        }
        job = j
        // The handler fires on normal return, on an exception and on cancellation. The identity
        // check makes a completion that arrives after finish has cleared job do nothing.
        j.invokeOnCompletion { scope.launch { if (job === j) finish() } }
    }

    /** 悬浮球 / 面板的开始·暂停·继续。 */
    private fun toggle() {
        // Pause and resume go to the runner first, then the state is updated. In the RUNNING and
        // PAUSED branches, setState also rewrites the notification text.
        when (liveState) {
            State.RUNNING -> { runner?.pause(); setState(State.PAUSED); RunLog.i(TAG, "已暂停") }
            State.PAUSED -> { runner?.resume(); setState(State.RUNNING); RunLog.i(TAG, "已继续") }
            State.IDLE -> if (lastName.isNotEmpty()) start(lastName)
        }
    }

    /** 停止：有运行就取消，等执行器收尾后退出；没有运行直接退出。 */
    private fun stopRun() {
        val j = job
        // Stopping never ends the service directly while a run is active. finish follows from the
        // completion handler in start once the coroutine has returned.
        if (j == null || !j.isActive) { finish(); return }
        runner?.interruptJs()
        j.cancel()
    }

    /**
     * liveState, ball, panel and the notification are always updated together here, so they cannot
     * show different states.
     */
    private fun setState(s: State) {
        liveState = s
        ball?.setState(s)
        panel?.setState(s)
        refreshForeground()
    }

    /**
     * job and runner are cleared first. The completion check in start then fails, so a stray
     * completion cannot finish twice through that check.
     */
    private fun finish() {
        job = null; runner = null
        liveState = State.IDLE; liveScriptName = ""
        hideBall()
        visualizer?.close()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // ── 悬浮球与面板 ─────────────────────────────────────────────

    private fun showBall() {
        // A non-null ball means both overlays were already added, so a restart in the same
        // instance does not add them again.
        if (ball != null) return
        if (!Settings.canDrawOverlays(this)) {
            RunLog.w(TAG, "无悬浮窗权限，改用通知栏停止（不影响运行）")
            return
        }
        // A tap toggles the run. A long press swaps the ball for the panel and returns true to
        // consume the press.
        val b = FloatBall(this).apply {
            setOnClickListener { toggle() }
            setOnLongClickListener { expand(true); true }
        }
        val p = BallPanel(this).apply {
            onToggle = { toggle() }
            onStop = { stopRun() }
            onCollapse = { expand(false) }
            visibility = View.GONE
        }
        // Both views are added in one attempt. On failure, removeOverlay detaches whichever one
        // did attach, and the fields are set only when both succeed.
        runCatching {
            wm.addView(b, overlayParams(dp(48)))
            wm.addView(p, overlayParams(WindowManager.LayoutParams.WRAP_CONTENT))
        }.onFailure {
            RunLog.e(TAG, "悬浮球添加失败：${it.message}")
            removeOverlay(b); removeOverlay(p)
            return
        }
        ball = b; panel = p
    }

    private fun expand(open: Boolean) {
        // The ball and the panel are never visible together. Exactly one of them is shown after
        // each call.
        ball?.visibility = if (open) View.GONE else View.VISIBLE
        panel?.visibility = if (open) View.VISIBLE else View.GONE
    }

    private fun hideBall() {
        ball?.let { removeOverlay(it) }
        panel?.let { removeOverlay(it) }
        ball = null; panel = null
    }

    private fun removeOverlay(v: View) {
        // The attachment check and runCatching keep removal from throwing for a view that was
        // never added or was already removed.
        runCatching { if (v.isAttachedToWindow) wm.removeView(v) }
    }

    /**
     * size is used for both width and height: the ball is a 48 dp square and the panel wraps its
     * content. With END gravity, x is measured from the right edge, so both windows sit 8 dp in
     * from the right and 120 dp down.
     */
    private fun overlayParams(size: Int) = WindowManager.LayoutParams().apply {
        type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        format = PixelFormat.TRANSLUCENT
        // 不抢焦点，放行窗口外的触摸
        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        width = size
        height = size
        gravity = Gravity.TOP or Gravity.END
        x = dp(8); y = dp(120)
    }

    /** 找图 / 找色时遮掉本应用自己的悬浮球、面板与可视化层（屏幕百分比）。 */
    private fun overlayRects(): List<ImageMask.RectPct> {
        val f = AutoClickService.live()?.frame()
        // The captured frame's size is used first, so the percentages match the image being
        // searched. Display metrics are used only when no frame is available.
        val w = f?.width ?: resources.displayMetrics.widthPixels
        val h = f?.height ?: resources.displayMetrics.heightPixels
        // Returning early avoids dividing by a zero width or height.
        if (w <= 0 || h <= 0) return emptyList()
        // isShown drops GONE views. For example, the ball is skipped while the panel is open, and
        // the reverse.
        val views = listOfNotNull(ball, panel).filter { it.isShown }.map { v ->
            val loc = IntArray(2)
            v.getLocationOnScreen(loc)
            ImageMask.RectPct(loc[0] * 100.0 / w, loc[1] * 100.0 / h,
                (loc[0] + v.width) * 100.0 / w, (loc[1] + v.height) * 100.0 / h)
        }
        return views + listOfNotNull(visualizer?.activeBoundsPct(w, h))
    }

    // ── 通知 ─────────────────────────────────────────────────────

    private fun refreshForeground() {
        // Request codes 21 and 22 keep the two PendingIntents distinct. Both are immutable, as
        // Android 12 and above require every PendingIntent to declare its mutability.
        val piOpen = PendingIntent.getActivity(
            this, 21, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val piStop = PendingIntent.getService(
            this, 22, Intent(this, RunnerService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Rebuilt on every call, so the title and text follow the current liveScriptName and
        // liveState.
        val notif = Notification.Builder(this, NymphApp.CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("运行中：$liveScriptName")
            .setContentText(if (liveState == State.PAUSED) "已暂停 · 点悬浮球继续" else "点悬浮球暂停，长按展开控制面板")
            .setOngoing(true)
            .setContentIntent(piOpen)
            .addAction(Notification.Action.Builder(null, "停止", piStop).build())
            .build()
        // From Android 14 (UPSIDE_DOWN_CAKE) onward, startForeground is given an explicit
        // foreground service type. Earlier versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NM_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NM_ID, notif)
        }
    }

    /**
     * Truncates toward zero. For example, at density 2.75, dp(48) is 132 px and dp(8) is 22 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun toast(msg: String) {
        // Posted through the main-thread scope, so it can be called from any thread.
        scope.launch { Toast.makeText(this@RunnerService, msg, Toast.LENGTH_LONG).show() }
    }

    override fun onDestroy() {
        // The job is cancelled before the scope. Any completion callback arriving after
        // scope.cancel launches into a cancelled scope and does not run finish.
        job?.cancel()
        hideBall()
        visualizer?.close()
        liveState = State.IDLE; liveScriptName = ""
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
