/*
 * Keeps a script-action editor floating over other apps as a system overlay window, backed by a
 * foreground service. Intents from the companion helpers and from the notification buttons arrive
 * in onStartCommand. They load a script into a working list with a current index, then expand or
 * collapse the panel; setCollapsed creates the window lazily through ensurePanel. Panel callbacks
 * send saves, navigation, additions, point and region picking, ROI application, dragging and focus
 * changes back into the service, which writes through ScriptRepository and rebinds the form.
 * Window position lives in winX/winY and is mirrored into params and the panel. Every non-stop
 * command ends in refreshForeground, whose first call promotes the service to the foreground.
 */
package dev.nymph.auto.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.Toast
import dev.nymph.auto.NymphApp
import dev.nymph.auto.R
import dev.nymph.auto.core.editor.ActionEditGuard
import dev.nymph.auto.core.editor.FloatingEditorLayout
import dev.nymph.auto.core.editor.OverlayWindowSpec
import dev.nymph.auto.core.editor.RoiApplier
import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.store.ScriptRepository
import dev.nymph.auto.core.store.ScriptStore
import dev.nymph.auto.ui.CoordinatePicker
import dev.nymph.auto.ui.FloatingEditorPanel
import dev.nymph.auto.ui.MainActivity
import dev.nymph.auto.ui.PickerMode
import java.io.File

/**
 * 系统悬浮窗动作编辑器服务：可浮在其他 APP 上显示并编辑脚本动作。
 */
class FloatingEditorService : Service() {

    /**
     * Intent actions and extras handled by onStartCommand, plus liveActive, a process-wide flag
     * that the helpers, shutdown and onDestroy flip.
     */
    companion object {
        const val ACTION_SHOW = "dev.nymph.auto.action.FLOAT_EDITOR_SHOW"
        const val ACTION_COLLAPSE = "dev.nymph.auto.action.FLOAT_EDITOR_COLLAPSE"
        const val ACTION_TOGGLE = "dev.nymph.auto.action.FLOAT_EDITOR_TOGGLE"
        const val ACTION_STOP = "dev.nymph.auto.action.FLOAT_EDITOR_STOP"
        const val EXTRA_SCRIPT_NAME = "scriptName"
        const val EXTRA_ACTION_INDEX = "actionIndex"
        /**
         * The same id is used for startForeground and for later notify calls, so each refresh
         * replaces one notification.
         */
        private const val NM_ID = 3

        /** 编辑器当前是否正在显示。 */
        @Volatile
        var liveActive: Boolean = false
            private set

        /**
         * Started as a foreground service, so the SHOW path must reach startForeground, which
         * happens in refreshForeground at the end of onStartCommand. liveActive is set here,
         * before the service has handled the intent.
         */
        fun show(context: Context, scriptName: String, actionIndex: Int = 0) {
            val intent = Intent(context, FloatingEditorService::class.java)
                .setAction(ACTION_SHOW)
                .putExtra(EXTRA_SCRIPT_NAME, scriptName)
                .putExtra(EXTRA_ACTION_INDEX, actionIndex)
            context.startForegroundService(intent)
            liveActive = true
        }

        /**
         * STOP uses a plain startService because that path returns before any foreground call.
         */
        fun stop(context: Context) {
            context.startService(
                Intent(context, FloatingEditorService::class.java).setAction(ACTION_STOP)
            )
            liveActive = false
        }
    }

    private lateinit var wm: WindowManager
    /**
     * panel and params are set together only after addView succeeds, and both are cleared in
     * shutdown and onDestroy; most handlers return early while they are null.
     */
    private var panel: FloatingEditorPanel? = null
    private var params: WindowManager.LayoutParams? = null

    private var screenW = 0
    private var screenH = 0
    private var density = 0f
    private var state = FloatingEditorLayout.State.EXPANDED

    private var script: Script? = null
    /**
     * Working copy of script.actions that can also hold unsaved actions appended by addNew; index
     * always points into this list.
     */
    private var actions: MutableList<Action> = mutableListOf()
    private var index = 0
    /**
     * Last committed window position, kept equal to params.x/y and pushed to the panel with
     * setWindowPos.
     */
    private var winX = 0
    private var winY = 0

    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        refreshMetrics()
        RunLog.i("FloatEditor", "悬浮编辑服务已创建")
    }

    private fun refreshMetrics() {
        val dm = resources.displayMetrics
        screenW = dm.widthPixels
        screenH = dm.heightPixels
        density = dm.density
    }

    /** 屏幕旋转（横竖屏）：刷新屏幕尺寸后把悬浮窗重新夹回可见区。 */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        refreshMetrics()
        panel?.updateMetrics(screenH, density)
        // Reapplying the current state recomputes the window size and clamps the position to the
        // new screen size. Because setCollapsed calls ensurePanel, this can also create the panel.
        setCollapsed(state == FloatingEditorLayout.State.COLLAPSED)
    }

    /**
     * START_NOT_STICKY, so the system does not recreate the service after killing it. A SHOW with
     * a blank name still expands the panel over whatever script is already loaded. A null or
     * unknown action only refreshes the notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_SHOW -> {
                val name = intent.getStringExtra(EXTRA_SCRIPT_NAME)
                if (!name.isNullOrBlank()) {
                    load(name, intent.getIntExtra(EXTRA_ACTION_INDEX, 0))
                }
                setCollapsed(false)
            }
            ACTION_COLLAPSE -> setCollapsed(true)
            ACTION_TOGGLE -> togglePanel()
            ACTION_STOP -> {
                shutdown(); return START_NOT_STICKY
            }
        }
        refreshForeground()
        return START_NOT_STICKY
    }

    /**
     * A failed or throwing load is reported and leaves the previous script in place. The requested
     * index goes through FloatingEditorLayout.step with a zero delta, the same helper move uses.
     * If the panel does not exist yet, bindCurrent returns early; the SHOW path binds later
     * through setCollapsed, ensurePanel and bindCurrent.
     */
    private fun load(name: String, at: Int) {
        val s = runCatching { store().load(name) }.getOrNull()
        if (s == null) {
            toast("脚本「$name」不存在或已损坏"); return
        }
        script = s
        actions = s.actions.toMutableList()
        index = FloatingEditorLayout.step(at, 0, actions.size)
        RunLog.i("FloatEditor", "载入「$name」${actions.size} 步，从第 ${index + 1} 步开始")
        bindCurrent()
    }

    /**
     * Both are built fresh on each call over filesDir/scripts. Loads go through the store, while
     * saves go through the repository, which also keeps scripts/.history.
     */
    private fun store() = ScriptStore(File(filesDir, "scripts"))
    private fun repo() = ScriptRepository(store(), File(filesDir, "scripts/.history"))

    private fun bindCurrent() {
        val p = panel ?: return
        if (actions.isEmpty()) {
            p.bind(FloatingEditorLayout.Form(), "脚本为空 · 点「新增」添加动作", true)
            p.setStatus("脚本暂无动作，点「＋ 新增」创建第一个")
            return
        }
        val a = actions[index]
        val supported = ActionEditGuard.supportsSimpleEdit(a)
        p.bind(
            FloatingEditorLayout.formOf(a),
            "第 ${index + 1} / ${actions.size} 步 · ${typeName(a)}",
            supported,
        )
    }

    /**
     * Matches on the enum name string; any type not listed is shown by its raw name.
     */
    private fun typeName(a: Action): String = when (a.type.name) {
        "CLICK_NODE" -> "节点"
        "CLICK_TEXT" -> "找文字"
        "TAP" -> "点击"
        "WAIT" -> "等待"
        "SWIPE" -> "滑动"
        "CLICK_COLOR" -> "找色"
        "CLICK_IMAGE" -> "找图"
        "LONG_PRESS" -> "长按"
        "MULTI_TAP" -> "双击"
        "CLICK_AI" -> "AI"
        else -> a.type.name
    }

    /**
     * Writes the whole working list, not just the current step. For example, with 3 saved actions
     * plus one from addNew at index 3, saving persists all 4. Guards run first, and unsupported
     * action types are refused without writing. The optional region is then applied across the
     * whole script. In-memory state changes only after the repository save succeeds.
     */
    private fun save(form: FloatingEditorLayout.Form) {
        val s = script
        if (s == null) {
            toast("未载入脚本"); return
        }
        if (actions.isEmpty()) {
            toast("脚本为空，先点「＋ 新增」"); return
        }
        val current = actions[index]
        val updated = ActionEditGuard.apply(current, FloatingEditorLayout.toPatch(form))
        if (!ActionEditGuard.supportsSimpleEdit(current)) {
            toast("「${typeName(current)}」不在简易编辑范围，未改动（请到源码视图编辑）"); return
        }
        val newActions = actions.toMutableList().apply { set(index, updated) }
        var newScript = s.copy(actions = newActions)
        val region = form.region
        // Number of script targets the region was applied to. Zero with a region selected produces
        // the "no target" tip.
        var hits = 0
        if (region != null) {
            val applied = RoiApplier.apply(newScript, region)
            newScript = applied.first
            hits = applied.second
        }
        // On failure script and actions stay untouched, so the user can retry.
        val saveErr = runCatching { repo().save(newScript) }.exceptionOrNull()
        if (saveErr != null) {
            val msg = "保存失败：${saveErr.javaClass.simpleName}: ${saveErr.message}"
            RunLog.e("FloatEditor", msg)
            toast("保存失败：${saveErr.javaClass.simpleName}"); return
        }
        script = newScript
        actions = newScript.actions.toMutableList()
        val tip = buildString {
            append("✓ 已保存第 ${index + 1} 步")
            if (hits > 0) append(" · ROI 应用到 $hits 处")
            else if (region != null) append(" · ROI 未命中目标（脚本内无找图类动作）")
        }
        panel?.setStatus(tip)
        toast(tip)
        RunLog.i("FloatEditor", "保存「${newScript.name}」第 ${index + 1} 步（ROI 命中 $hits 处）")
        refreshForeground()
    }

    private fun move(delta: Int) {
        if (actions.isEmpty()) return
        index = FloatingEditorLayout.step(index, delta, actions.size)
        bindCurrent()
    }

    /**
     * Appends only to the working list. Nothing is persisted until save, which writes every
     * appended action.
     */
    private fun addNew() {
        val blank = Action()
        actions.add(blank)
        index = FloatingEditorLayout.afterAppend(actions.size - 1)
        panel?.bind(FloatingEditorLayout.formOf(blank), "新动作（未保存）· 第 ${index + 1} 步", true)
        panel?.setStatus("新动作尚未保存，编辑完点「保存」写入脚本")
    }

    /**
     * Idempotent. Without overlay permission, or if addView throws, the service stops and panel
     * stays null, so the callers that check panel do nothing.
     */
    private fun ensurePanel() {
        if (panel != null) return
        if (!Settings.canDrawOverlays(this)) {
            RunLog.e("FloatEditor", "悬浮窗权限缺失")
            toast("缺少悬浮窗权限，无法在其他 APP 上显示编辑器")
            stopSelf(); return
        }
        val p = FloatingEditorPanel(this)
        p.onSave = { form -> save(form) }
        p.onPickPoint = { target -> pickPoint(target) }
        p.onPickRegion = { pickRegion() }
        p.onApplyRoi = { applyRoi() }
        p.onPrev = { move(-1) }
        p.onNext = { move(1) }
        p.onAdd = { addNew() }
        p.onClose = { shutdown() }
        p.onCollapse = { setCollapsed(true) }
        p.onToggle = { togglePanel() }
        p.onDragAbsolute = { sx, sy, dx, dy, ex, ey -> onDragAbsolute(sx, sy, dx, dy, ex, ey) }
        p.onRequestInputFocus = { setInputFocusable(true) }
        p.onReleaseInputFocus = { setInputFocusable(false) }

        // Initial placement is near the right edge, one fifth of the way down. At density 3 on a
        // 1080×2400 screen: width 504, x = 1080−504−36 = 540, y = 480.
        val lp = baseParams()
        val addErr = runCatching { wm.addView(p, lp) }.exceptionOrNull()
        if (addErr != null) {
            RunLog.e("FloatEditor", "添加悬浮窗失败：${addErr.javaClass.simpleName}: ${addErr.message}")
            toast("悬浮窗创建失败：${addErr.javaClass.simpleName}")
            stopSelf(); return
        }
        panel = p
        params = lp
        winX = lp.x
        winY = lp.y
        p.setWindowPos(winX, winY)
        p.updateMetrics(screenH, density)
        p.applyState(state)
        bindCurrent()
        RunLog.i("FloatEditor", "系统悬浮编辑器已显示（可跨 APP）")
    }

    /**
     * Starts with the flag set for focusable=false; setInputFocusable switches it when the panel
     * asks for keyboard input.
     */
    private fun baseParams(): WindowManager.LayoutParams {
        return WindowManager.LayoutParams().apply {
            type = overlayType()
            format = PixelFormat.TRANSLUCENT
            flags = OverlayWindowSpec.flagsFor(false)
            gravity = Gravity.TOP or Gravity.START
            width = FloatingEditorLayout.dp(168, density)
            height = WindowManager.LayoutParams.WRAP_CONTENT
            x = (screenW - width - dp(12)).coerceAtLeast(0)
            y = screenH / 5
        }
    }

    /**
     * When expanded, lp.height is WRAP_CONTENT, so clamping uses the panel's measured expanded
     * height instead. At density 2.5 the collapsed square is 100px and the expanded width is
     * 420px. updateViewLayout failures are ignored.
     */
    private fun setCollapsed(collapsed: Boolean) {
        ensurePanel()
        val p = panel ?: return
        state = if (collapsed) FloatingEditorLayout.State.COLLAPSED else FloatingEditorLayout.State.EXPANDED
        p.applyState(state)
        val lp = params ?: return
        val collapsedPx = FloatingEditorLayout.dp(40, density)
        // 折叠为 40dp 方块；展开恢复 168dp 宽、高度自适应。
        lp.width = if (collapsed) collapsedPx else FloatingEditorLayout.dp(168, density)
        lp.height = if (collapsed) collapsedPx else WindowManager.LayoutParams.WRAP_CONTENT
        val measuredH = if (collapsed) collapsedPx else p.measuredExpandedHeight()
        val (nx, ny) = FloatingEditorLayout.clampPosition(
            winX, winY, lp.width, measuredH, screenW, screenH,
        )
        winX = nx; winY = ny
        lp.x = nx; lp.y = ny
        runCatching { wm.updateViewLayout(p, lp) }
        p.setWindowPos(nx, ny)
        // 面板形态切换后刷一次前台通知（按钮标签展开/收起文本要更新）
        refreshForeground()
    }

    private fun togglePanel() {
        setCollapsed(state == FloatingEditorLayout.State.EXPANDED)
    }

    /**
     * Receives the window position and raw touch point at drag start plus the current raw point. A
     * null commitDrag result drops the event.
     */
    private fun onDragAbsolute(startX: Int, startY: Int, downRawX: Float, downRawY: Float, rawX: Float, rawY: Float) {
        val lp = params ?: return
        val p = panel ?: return
        val h = if (state == FloatingEditorLayout.State.COLLAPSED) FloatingEditorLayout.dp(40, density)
                else p.measuredExpandedHeight()
        // 以当前窗口位置作为预期位置提交拖动
        val commit = FloatingEditorLayout.commitDrag(
            startX, startY, downRawX, downRawY, rawX, rawY,
            lp.width, h, screenW, screenH,
            lp.x, lp.y,
        ) ?: return
        // 拖动只允许改 x/y，其它窗口参数不变时才更新（addView 会给 flags 补上硬件加速位，只比对规格内的位）
        val before = OverlayWindowSpec.Frame(lp.x, lp.y, lp.flags and OverlayWindowSpec.STANDARD_FLAGS, lp.type, lp.format, lp.width, lp.height)
        // The frame is built from flags masked to STANDARD_FLAGS, and it is applied only if
        // nothing other than x/y would change.
        val after = OverlayWindowSpec.moved(before, commit.first, commit.second)
        if (!OverlayWindowSpec.isPositionOnlyUpdate(before, after)) return
        lp.x = after.x; lp.y = after.y
        winX = after.x; winY = after.y
        runCatching { wm.updateViewLayout(p, lp) }
        p.setWindowPos(after.x, after.y)
    }

    private fun setInputFocusable(focusable: Boolean) {
        val p = panel ?: return
        val lp = params ?: return
        val desired = OverlayWindowSpec.flagsFor(focusable)
        // 非法的 flags 转换或 flags 无变化时不更新（只看规格内的位，保留 addView 补上的硬件加速位）
        val current = lp.flags and OverlayWindowSpec.STANDARD_FLAGS
        if (!OverlayWindowSpec.isLegalTransition(current, desired)) return
        if (current == desired) return
        // Infix operators evaluate left to right: the standard bits are cleared, then the desired
        // ones are OR-ed in, so all bits outside the spec survive.
        lp.flags = lp.flags and OverlayWindowSpec.STANDARD_FLAGS.inv() or desired
        runCatching { wm.updateViewLayout(p, lp) }
    }

    /**
     * A target of 1 edits the second point (x2/y2); any other value edits the first. 50.0 is
     * passed as the fallback when reading the form value. The panel collapses so the picker can
     * see the screen, and the callback expands it again.
     */
    private fun pickPoint(target: Int) {
        val p = panel ?: return
        val form = p.collect() ?: return
        val ox = FloatingEditorLayout.num(if (target == 1) form.x2 else form.x, 50.0)
        val oy = FloatingEditorLayout.num(if (target == 1) form.y2 else form.y, 50.0)
        setCollapsed(true)
        val started = CoordinatePicker.show(this, initialPct = ox to oy) { r ->
            panel?.setPoint(target, r.xPct, r.yPct)
            setCollapsed(false)
        }
        if (!started) {
            panel?.setStatus("无悬浮窗权限，无法拾取（可手输坐标）")
            setCollapsed(false)
        }
    }

    /**
     * The picked region is only held by the panel; it reaches storage through save or applyRoi.
     */
    private fun pickRegion() {
        setCollapsed(true)
        val started = CoordinatePicker.show(
            this,
            mode = PickerMode.REGION,
            onRegionPicked = { r ->
                val region = Region(
                    r.leftPct, r.topPct, r.rightPct, r.bottomPct, r.expr,
                )
                panel?.setRegion(region)
                setCollapsed(false)
            },
        )
        if (!started) {
            panel?.setStatus("无悬浮窗权限，无法框选")
            setCollapsed(false)
        }
    }

    /**
     * Applies the panel's region to the saved script and persists it without reading the current
     * form. Returns the hit count, or 0 on every failure path.
     */
    private fun applyRoi(): Int {
        val p = panel ?: return 0
        val region = p.currentRegion() ?: run { p.setStatus("尚未框选区域"); return 0 }
        val s = script ?: return 0
        val (newScript, hits) = RoiApplier.apply(s, region)
        if (hits <= 0) {
            p.setStatus("脚本内暂无找图/找色目标（0 处）：请到源码视图添加")
            return 0
        }
        val saveErr = runCatching { repo().save(newScript) }.exceptionOrNull()
        if (saveErr != null) {
            p.setStatus("保存失败：${saveErr.javaClass.simpleName}"); return 0
        }
        script = newScript
        // Steps added but not yet saved stay after the saved ones, where index may point.
        actions = (newScript.actions + actions.drop(newScript.actions.size)).toMutableList()
        RunLog.i("FloatEditor", "ROI 已应用到脚本内 $hits 处")
        return hits
    }

    /**
     * Request codes 21, 22 and 23 keep the three PendingIntents distinct. The toggle label follows
     * the current state, which is why setCollapsed refreshes the notification.
     */
    private fun refreshForeground() {
        val openApp = PendingIntent.getActivity(
            this, 21, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val toggle = PendingIntent.getService(
            this, 22,
            Intent(this, FloatingEditorService::class.java).setAction(ACTION_TOGGLE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopIntent = PendingIntent.getService(
            this, 23,
            Intent(this, FloatingEditorService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val title = script?.name ?: "未载入脚本"
        val notif = Notification.Builder(this, NymphApp.CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("悬浮动作编辑器")
            .setContentText("$title · 可浮在其他 APP 上，点通知呼出/收起")
            .setOngoing(true)
            .setContentIntent(openApp)
            .addAction(
                Notification.Action.Builder(null,
                    if (state == FloatingEditorLayout.State.COLLAPSED) "展开" else "收起",
                    toggle).build(),
            )
            .addAction(Notification.Action.Builder(null, "关闭", stopIntent).build())
            .build()
        if (foregroundStarted) {
            getSystemService(NotificationManager::class.java)
                .notify(NM_ID, notif)
            return
        }
        // On API 34 and later, the special-use foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NM_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NM_ID, notif)
        }
        foregroundStarted = true
    }

    /**
     * Clears panel and params so pending callbacks find null, removes the notification, then
     * stops. The cleanup in onDestroy then finds panel already null.
     */
    private fun shutdown() {
        CoordinatePicker.dismiss()
        panel?.let { runCatching { wm.removeView(it) } }
        panel = null; params = null
        liveActive = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        RunLog.i("FloatEditor", "悬浮编辑器已关闭")
    }

    /**
     * Repeats the cleanup for destruction not started by shutdown.
     */
    override fun onDestroy() {
        CoordinatePicker.dismiss()
        panel?.let { runCatching { wm.removeView(it) } }
        panel = null; params = null; liveActive = false
        super.onDestroy()
    }

    /**
     * Rounds to nearest; for example 12dp at density 2.625 gives 31.5 + 0.5, which is 32px.
     */
    private fun dp(v: Int): Int = (v * density + 0.5f).toInt()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    private fun overlayType(): Int = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

    /**
     * Set after the first startForeground, so later refreshes use NotificationManager.notify
     * instead.
     */
    private var foregroundStarted = false
    /**
     * Used only as a started service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
