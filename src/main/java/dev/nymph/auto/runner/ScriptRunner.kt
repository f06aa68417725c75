/*
 * Executes a Script as a suspendable coroutine. It drives gestures through AutoClickService,
 * screen searches through VisionPipeline, JS through an ExprEngine, and variables through
 * VariableStore. run() does the preflight and then runScript, which loops rounds over runList.
 * runList keeps a stack of active lists, so a GOTO unwinds outward as a Jump until some list holds
 * the label, while a Stop unwinds the whole run. runAction wraps each step in listener hooks, the
 * pause gate, conditions, repeat counts and post-conditions, and hands a single attempt to
 * execute(), which returns null on success or a Fail. Per-action state is keyed by the Action's
 * identity hash, and run() releases the vision, OCR, AI and JS resources in its finally block.
 */
package dev.nymph.auto.runner

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import dev.nymph.auto.NymphApp
import dev.nymph.auto.R
import dev.nymph.auto.core.expr.ConditionEvaluator
import dev.nymph.auto.core.expr.ExprEngine
import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Combine
import dev.nymph.auto.core.model.Condition
import dev.nymph.auto.core.model.ConditionKind
import dev.nymph.auto.core.model.CoordUnit
import dev.nymph.auto.core.model.ListOrder
import dev.nymph.auto.core.model.Listeners
import dev.nymph.auto.core.model.LoopPolicy
import dev.nymph.auto.core.model.PathPoint
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.model.ToastStyle
import dev.nymph.auto.core.recorder.SceneGuard
import dev.nymph.auto.core.runner.DriftTracker
import dev.nymph.auto.core.runner.EnvironmentSnapshot
import dev.nymph.auto.core.runner.FailReason
import dev.nymph.auto.core.runner.JitterSampler
import dev.nymph.auto.core.runner.PollMode
import dev.nymph.auto.core.runner.Preflight
import dev.nymph.auto.core.runner.RunStats
import dev.nymph.auto.core.runner.WaitStatus
import dev.nymph.auto.core.runner.dependencies
import dev.nymph.auto.core.store.ScriptGrant
import dev.nymph.auto.core.store.ScriptGrants
import dev.nymph.auto.core.store.ScriptStore
import dev.nymph.auto.core.video.WaitGate
import dev.nymph.auto.core.vision.ImageMask
import dev.nymph.auto.core.vision.MotionPredictor
import dev.nymph.auto.core.vision.PickerGeometry
import dev.nymph.auto.core.vision.RoiExpr
import dev.nymph.auto.core.visual.VisualCue
import dev.nymph.auto.core.visual.VisualGeometry
import dev.nymph.auto.core.visual.VisualKind
import dev.nymph.auto.engine.AccessibilityScreenshotSource
import dev.nymph.auto.engine.AiDetector
import dev.nymph.auto.engine.AutoClickService
import dev.nymph.auto.engine.ImeService
import dev.nymph.auto.engine.NodeFinder
import dev.nymph.auto.engine.NodeHit
import dev.nymph.auto.engine.OcrEngineFactory
import dev.nymph.auto.engine.VisionPipeline
import dev.nymph.auto.visual.RecognitionSettings
import dev.nymph.auto.visual.SceneGuardSettings
import dev.nymph.auto.visual.VisualSettings
import java.io.File
import kotlin.coroutines.resume
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 脚本执行器：把 [Script] 的每一步交给无障碍手势、视觉流水线、节点查询、应用启动与 JS 引擎执行。
 *
 * - 轮次与重复次数由 [LoopPolicy] 判定（0 = 无限）；每步前过暂停闸门并检查脚本级中止条件；
 * - 每步：前置监听 → 等待 waitMs → 条件 → 执行 times 次 → 后置条件 → 成功/失败监听 → 后置监听；
 *   监听由外到内进入（脚本级先于动作级），由内到外收尾；
 * - 找图 / 找字 / 找色 / 找节点 / AI 在识别设置的重试窗口内按轮询间隔重找，未命中时存一帧截图供排查；
 * - 结束时把 [RunStats] 总结写入运行日志。
 */
class ScriptRunner(
    private val ctx: Context,
    private val service: AutoClickService,
    overlayRects: () -> List<ImageMask.RectPct> = { emptyList() },
    private val onCue: (VisualCue) -> Unit = {},
    private val onWait: (WaitStatus?) -> Unit = {},
) {
    private val nodeFinder = NodeFinder()
    private val screen = AccessibilityScreenshotSource(service)
    private val ocr = OcrEngineFactory.create(ctx)
    private val ai = AiDetector(ctx)
    private val vision = VisionPipeline(screen, nodeFinder, ocr, ai, overlayRects)
    // Toasts requested from JS go through the same main-thread helper with a 2000 ms duration,
    // which maps to LENGTH_SHORT.
    private val api = RunnerZdjlApi(vision, nodeFinder, onToast = { toast(it, 2000) })
    // native QuickJS 不可用时退回内存版求值。
    private val binding = runCatching { QuickJsAndroidBinding(api) }
        .onFailure { RunLog.w(TAG, "QuickJS 不可用，JS 退回简易表达式：${it.message}") }.getOrNull()
    // Falls back to InMemoryEngine whenever the QuickJS binding could not be created.
    private val engine: ExprEngine = binding?.let { QuickJsEngine(it) } ?: InMemoryEngine()
    val vars = VariableStore(engine)
    private val evaluator = ConditionEvaluator(engine)
    private val store = ScriptStore(File(ctx.filesDir, "scripts"))
    private val grants = ScriptGrants(File(ctx.filesDir, "grants"))
    private val tuning = RecognitionSettings.load(ctx)
    private val visual = VisualSettings.load(ctx)
    private val jitter = JitterSampler()
    private val stats = RunStats()
    private val drift = DriftTracker()
    // Converts DP coordinates to pixels and is passed to image searches as the scale.
    private val density = ctx.resources.displayMetrics.density
    // The pause flag watched by gate(). pause() and resume() only flip it, so the runner reacts at
    // its next gate.
    private val paused = MutableStateFlow(false)

    // The top-level script of the current run. RUN_SCRIPT does not replace it, so checkCondition
    // labels, JS grants and dialog titles always come from the top script.
    private var root = Script()
    private var startedAt = 0L
    // A strictly increasing id for each VisualCue sent to onCue.
    private var cueId = 0L
    // The position shown in logs and cues: the 1-based index in the innermost running list and
    // that list's size. runList restores the outer values when it exits.
    private var step = 0
    private var stepTotal = 0
    /** 正在执行的动作列表（由外到内），GOTO 在其中找标签。 */
    private val lists = ArrayDeque<List<Action>>()
    // Counts every execution attempt per action key, repeats included; condition counters read it.
    private val runs = mutableMapOf<String, Int>()
    // Counts successful steps per action key; conditions with countOnlySuccess read it instead of
    // runs.
    private val oks = mutableMapOf<String, Int>()
    // Stores, per key, the time an INTERVAL condition last passed.
    private val lastPass = mutableMapOf<String, Long>()
    // Stores the previous hit position of each find action, which noteDrift compares against.
    private val lastHit = mutableMapOf<String, Pair<Int, Int>>()
    // Holds one predictor per find action, kept across steps and rounds.
    private val predictors = mutableMapOf<String, MotionPredictor>()

    // Thrown to end the whole run; run() catches it and logs its message.
    private class Stop(msg: String) : Exception(msg)
    // Thrown by GOTO and caught by each enclosing runList until one contains the label.
    private class Jump(val label: String) : Exception(label)
    // A failed attempt. reason is null when no FailReason applies, and detail goes to the log.
    private class Fail(val reason: FailReason?, val detail: String)

    init {
        api.bind(this)
        QuickJsEngine.installShim(engine, api)
    }

    fun pause() { paused.value = true }
    fun resume() { paused.value = false }

    /** 打断正在执行的 JS（停止运行时由服务调用）。 */
    fun interruptJs() { binding?.requestInterrupt() }

    /** 执行整个脚本直到结束、STOP、中止条件命中或协程被取消。 */
    suspend fun run(script: Script) {
        // The start time feeds AFTER_TIME conditions and the final duration. stats is reset, so
        // each run reports only itself.
        root = script
        startedAt = SystemClock.elapsedRealtime()
        stats.reset()
        // rounds is updated through the callback, so the finally block can report completed rounds
        // even after an exception.
        var rounds = 0
        try {
            // Returning here still runs finally, so the summary and the cleanup happen even when
            // the scene check blocks the run.
            if (!preflight(script)) return
            runScript(script) { rounds = it }
        } catch (s: Stop) {
            RunLog.i(TAG, "脚本停止：${s.message}")
        } catch (e: CancellationException) {
            RunLog.i(TAG, "已停止运行「${script.name}」")
            // Cancellation is logged and then rethrown, so the coroutine still completes as
            // cancelled.
            throw e
        } catch (e: Exception) {
            // Any other exception, including an ExprEngine error outside runJs, ends the run with
            // a log entry instead of propagating.
            RunLog.e(TAG, "运行出错：${e.javaClass.simpleName}: ${e.message}")
        } finally {
            onWait(null)
            val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000.0
            // The summary reports at least one round, so a run that stopped inside its first round
            // still counts as one.
            RunLog.i(TAG, "「${script.name}」" + stats.summary(seconds, rounds.coerceAtLeast(1), LoopPolicy.normalize(script.repeatCount)))
            // Once-only JS grants are cleared at the end of every run, whatever the outcome.
            grants.clearOnce(script.name)
            // Native resources are released on every exit path.
            vision.close(); ocr.close(); ai.close(); binding?.dispose()
        }
    }

    /** 供 JS 的 zdjl.check：判定带此标签的动作的条件；找不到或该动作无条件为 false。 */
    suspend fun checkCondition(name: String): Boolean {
        // Searches the top script depth-first. Only the condition is evaluated; the action itself
        // is not run.
        val c = findLabel(root.actions, name)?.condition ?: return false
        // The label name is used as the key, so INTERVAL state here is kept apart from the
        // action's own identity key.
        return check(c, name)
    }

    // ── 开跑前：预检、场景校验、起始应用 ──────────────────────────────

    private fun preflight(script: Script): Boolean {
        // When the frame is unknown, the screen size and rotation are reported to Preflight as 0.
        val f = service.frame()
        val pm = ctx.packageManager
        val env = EnvironmentSnapshot(
            a11yOnline = AutoClickService.live() != null,
            screenshotSupported = screen.available,
            screenWidth = f?.width ?: 0,
            screenHeight = f?.height ?: 0,
            screenRotation = f?.rotation ?: 0,
            installedPackages = script.dependencies().packages
                .filter { runCatching { pm.getPackageInfo(it, 0) }.isSuccess }.toSet(),
            aiSupported = ai.available,
        )
        val report = Preflight.check(script, env)
        // A failed preflight only logs a warning; the run continues.
        if (!report.ok) RunLog.w(TAG, report.explain() + "。" + FailReason.adviceOf(FailReason.ENV_MISMATCH))
        // Only REQUIRE_MANUAL stops the run. PROCEED_WITH_WARNING and RESTORE_APP only log their
        // message here, and the start app is then opened below.
        if (SceneGuardSettings.load(ctx)) {
            val r = SceneGuard.decide(
                script.startPackage,
                service.rootInActiveWindow()?.packageName?.toString(),
                { pm.getLaunchIntentForPackage(it) != null },
                ctx.packageName,
                SceneGuard.hasPositionalActions(script.actions.map { it.type }),
            )
            when (r.decision) {
                SceneGuard.Decision.REQUIRE_MANUAL -> {
                    // The 3500 ms duration makes this a long toast.
                    RunLog.e(TAG, r.message); toast(r.message, 3500); return false
                }
                SceneGuard.Decision.PROCEED_WITH_WARNING, SceneGuard.Decision.RESTORE_APP -> RunLog.w(TAG, r.message)
                else -> {}
            }
        }
        // The start app is opened after the checks; if it cannot be opened, the run continues
        // after a warning.
        if (script.startPackage.isNotBlank() && !AppLauncher.run(script.startPackage, false)) {
            RunLog.w(TAG, "起始应用 ${script.startPackage} 无法打开")
        }
        return true
    }

    // ── 脚本 / 列表 / 动作 ──────────────────────────────────────────

    /** 按 repeatCount 跑若干轮；[onRound] 收到已完成轮数。 */
    private suspend fun runScript(script: Script, onRound: (Int) -> Unit = {}) {
        // Variables are declared before the beforeScript hooks, so hooks can read them. A
        // sub-script declares into the same store.
        script.variables.forEach { vars.declare(it.name, it.type, it.expression, it.value) }
        hooks(script.listeners.beforeScript)
        var rounds = 0
        // onRound receives the count after each finished round, so a Stop mid-round leaves the
        // previous count.
        while (!LoopPolicy.isFinished(rounds, script.repeatCount)) {
            hooks(script.listeners.beforeList)
            runList(script.actions, script.listeners)
            hooks(script.listeners.afterList)
            rounds++
            onRound(rounds)
        }
        hooks(script.listeners.afterScript)
    }

    /** 顺序执行一个列表；GOTO 的标签在本列表内就跳过去，否则交给外层列表。 */
    private suspend fun runList(list: List<Action>, scope: Listeners) {
        // Saves the caller's step position, so nested lists and hooks do not leave it pointing at
        // inner steps.
        val outer = step to stepTotal
        // The list stays pushed for its whole run, so a GOTO in nested code can see every
        // enclosing list.
        lists.addLast(list)
        try {
            var i = 0
            while (i < list.size) {
                step = i + 1; stepTotal = list.size
                try {
                    runAction(list[i], scope)
                    // The index advances only when the action returns normally.
                    i++
                } catch (j: Jump) {
                    // A Jump whose label is in this list restarts at that index; otherwise it is
                    // rethrown to the outer runList. E.g. a GOTO "3" in a five-step list with no
                    // action labelled "3" resumes at index 2.
                    i = indexOfLabel(list, j.label) ?: throw j
                }
            }
        } finally {
            // The finally block pops the list and restores the position even when a Jump or Stop
            // passes through.
            lists.removeLast()
            step = outer.first; stepTotal = outer.second
        }
    }

    /** 监听里的动作不再触发脚本级监听。 */
    private suspend fun hooks(list: List<Action>) {
        // With an empty scope, a beforeAction hook cannot trigger itself again. The hook actions'
        // own listeners still fire.
        if (list.isNotEmpty()) runList(list, NO_LISTENERS)
    }

    private suspend fun runAction(a: Action, scope: Listeners) {
        // Pause and cancellation are checked before anything else, disabled steps included.
        gate()
        // Disabled actions count as skipped and fire no listeners at all.
        if (a.disabled) { stats.skip++; return }
        // The abort condition uses the fixed key "abort", so its INTERVAL state is shared by every
        // step.
        root.abortCondition?.let { if (check(it, "abort")) throw Stop(FailReason.adviceOf(FailReason.ABORT_HIT)) }
        // An identity key means two equal Action objects in different places keep separate
        // counters. The same object reached again through a loop or GOTO shares them.
        val key = keyOf(a)
        // On the way in, script-level hooks run before the action's own.
        hooks(scope.beforeAction); hooks(a.listeners.beforeAction)
        // waitMs is jittered, and randomWaitMs adds 0 to randomWaitMs ms inclusive.
        sleep(a.waitMs, a.randomWaitMs)
        val c = a.condition
        // WAIT evaluates its condition itself in execute, so it is skipped here.
        if (c != null && a.type != ActionType.WAIT) {
            hooks(scope.beforeConditionCheck); hooks(a.listeners.beforeConditionCheck)
            // With waitAppear or repeatCheckUntilOk, the condition is polled for up to
            // repeatCheckMax × interval; otherwise it is tested once.
            val ok = if (a.waitAppear || c.repeatCheckUntilOk) waitFor("条件：${a.desc}", timeoutOf(c), intervalOf(c)) { check(c, key) }
            else check(c, key)
            // ABORT reverses the usual meaning: true stops the run, and false lets the step
            // proceed.
            if (c.kind == ConditionKind.ABORT) {
                if (ok) throw Stop(FailReason.adviceOf(FailReason.ABORT_HIT))
            } else if (!ok) {
                stats.skip++
                hooks(a.listeners.onConditionFail); hooks(scope.onConditionFail)
                // The larger of the two waits is used, e.g. action 0 and setting 500 give 500 ms.
                delay(maxOf(a.conditionFailWaitMs, tuning.conditionFailWaitMs))
                // A skipped step still runs its afterAction hooks, then ends without executing.
                hooks(a.listeners.afterAction); hooks(scope.afterAction)
                return
            }
        }
        // timesExp, when set, overrides times. An evaluation error or a non-Number result, such as
        // the string "3", falls back to a.times.
        val times = if (a.timesExp.isNotBlank()) {
            (runCatching { engine.eval(a.timesExp, vars.live()) }.getOrNull() as? Number)?.toInt() ?: a.times
        } else a.times
        var fail: Fail? = null
        var n = 0
        // Repeats stop at the first failed attempt. gapMs and a pause check come only between
        // attempts, not before the first.
        while (fail == null && !LoopPolicy.isFinished(n, times)) {
            if (n > 0) { delay(a.gapMs); gate() }
            fail = execute(a, scope, key)
            n++
        }
        val post = a.postCondition
        // The post-condition is checked once. If it fails and repeatCheckUntilOk is set, the whole
        // action is executed and checked again up to repeatCheckMax times.
        if (fail == null && post != null && !check(post, key)) {
            var tries = 0
            var ok = false
            while (a.repeatCheckUntilOk && !ok && !LoopPolicy.isFinished(tries, a.repeatCheckMax)) {
                delay(a.repeatCheckIntervalMs); gate()
                fail = execute(a, scope, key)
                ok = fail == null && check(post, key)
                tries++
            }
            // A failed execution during the retries is reported in preference to the generic
            // assert failure.
            if (!ok) fail = fail ?: Fail(FailReason.ASSERT_FAIL, "执行后条件未满足")
        }
        if (fail == null) {
            // oks counts once per successful step, while runs counts every attempt.
            oks[key] = (oks[key] ?: 0) + 1
            hooks(a.listeners.onActionOk); hooks(scope.onActionOk)
        } else {
            RunLog.w(TAG, "第 $step 步「${a.desc.ifBlank { a.type.name }}」失败：${fail.detail}" +
                (fail.reason?.let { "（${FailReason.adviceOf(it)}）" } ?: ""))
            hooks(a.listeners.onActionFail); hooks(scope.onActionFail)
        }
        // afterAction hooks run after success and failure alike; on the way out, the action's own
        // hooks come first.
        hooks(a.listeners.afterAction); hooks(scope.afterAction)
        // The variable is cleared once, after the whole step including its repeats.
        if (a.deleteVarAfter && a.varName.isNotBlank()) vars.clearValue(a.varName)
    }

    /** 执行一次动作本体：成功返回 null，失败返回原因。 */
    private suspend fun execute(a: Action, scope: Listeners, key: String): Fail? {
        // Every attempt counts, including re-executions for a post-condition.
        stats.executed++
        runs[key] = (runs[key] ?: 0) + 1
        RunLog.d(TAG, "第 $step 步：${a.type} ${a.desc}")
        val fail = when (a.type) {
            ActionType.TAP -> tap(point(a.x, a.y, a.unit), a.holdMs, VisualKind.TAP)
            ActionType.LONG_PRESS -> tap(point(a.x, a.y, a.unit), a.holdMs, VisualKind.LONG_PRESS)
            // Taps the path points in order with gapMs between them and stops at the first failed
            // tap. With no path, it taps the single point (x, y).
            ActionType.MULTI_TAP -> a.path.ifEmpty { listOf(PathPoint(a.x, a.y)) }.withIndex().firstNotNullOfOrNull { (i, p) ->
                if (i > 0) delay(a.gapMs)
                tap(point(p.x, p.y, a.unit), a.holdMs, VisualKind.TAP)
            }
            ActionType.SWIPE -> stroke(listOf(point(a.x, a.y, a.unit), point(a.x2, a.y2, a.unit)), a.durationMs)
            ActionType.CURVE -> curve(a)
            ActionType.REPLAY -> replay(a.path, a)
            ActionType.MULTI_FINGER -> fingers(a)
            ActionType.PINCH_IN, ActionType.PINCH_OUT -> pinch(a)
            // The search scale is the display density.
            ActionType.CLICK_IMAGE -> findAndTap(a, "图片") { r ->
                vision.findImage(a.imageData, r, a.imageSimilarity, 0.0, density.toDouble(), a.filters)?.let { it.cx to it.cy }
            }
            ActionType.CLICK_COLOR -> findAndTap(a, "颜色") { r ->
                vision.findColor(a.color, a.colorSimilarity, r, a.coordX, a.coordY)
            }
            // 模型在首次查找时才加载：加载失败的这一步也按「不可用」报。
            ActionType.CLICK_AI -> (if (!ai.available) null
            else findAndTap(a, "AI 目标「${a.aiLabel}」", FailReason.AI_NO_MATCH) { r ->
                vision.findAiObject(a.aiLabel, a.aiThreshold, r)?.let { it.cx to it.cy }
            }).let { if (ai.available) it else Fail(FailReason.AI_UNAVAILABLE, "AI 目标检测不可用") }
            // Passes false where APPEAR_TEXT passes textRegex, so this is a plain text match.
            ActionType.CLICK_TEXT -> clickNode(a, "文字「${a.text}」") { vision.findTextNode(a.text, false) }
            ActionType.CLICK_NODE -> clickNode(a, "节点") {
                vision.findNode(a.nodeId, a.nodeClass, a.nodeText, a.nodeDepthMin, a.nodeDepthMax)
            }
            // A key that cannot be performed is reported as a lost input channel.
            ActionType.KEY -> if (KeyMapper.perform(a.keyName)) null else Fail(FailReason.CHANNEL_LOST, "按键「${a.keyName}」无法执行")
            ActionType.INPUT -> input(a)
            ActionType.OPEN_APP -> if (AppLauncher.run(a.packageName, a.restart)) null
            else Fail(FailReason.ENV_MISMATCH, "应用 ${a.packageName} 未安装或无法启动")
            ActionType.OPEN_LINK -> if (AppLauncher.openLink(a.linkUrl)) null else Fail(null, "链接无法打开：${a.linkUrl}")
            // Goes home first, then asks ActivityManager to kill the package's background
            // processes. The step is always treated as a success.
            ActionType.CLOSE_APP -> {
                service.global(AccessibilityService.GLOBAL_ACTION_HOME)
                (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).killBackgroundProcesses(a.packageName)
                null
            }
            ActionType.RUN_ACTIONS -> runChildren(a, scope)
            ActionType.RUN_SCRIPT -> {
                // The sub-script runs inline, sharing this runner's list stack, variables, stats
                // and clock.
                val sub = store.load(a.scriptFile)
                if (sub == null) Fail(FailReason.ENV_MISMATCH, "子脚本「${a.scriptFile}」不存在或已损坏")
                else {
                    runScript(sub)
                    // With returnToCaller off, the end of the sub-script stops the whole run.
                    if (!a.returnToCaller) throw Stop("子脚本「${sub.name}」结束，不回到调用脚本")
                    null
                }
            }
            ActionType.RUN_JS -> runJs(a)
            // WAIT without a condition succeeds at once. With one, it waits until the checked
            // result equals waitAppear, so waitAppear false means waiting for the condition to
            // stop holding.
            ActionType.WAIT -> a.condition?.let { c ->
                if (waitFor("条件：${a.desc}", timeoutOf(c), intervalOf(c)) { check(c, key) == a.waitAppear }) null
                else Fail(FailReason.WAIT_TIMEOUT, "等待条件超时")
            }
            // All enclosing lists are checked first, so a missing label is a plain failure rather
            // than a Jump that nothing catches.
            ActionType.GOTO -> if (lists.any { indexOfLabel(it, a.label) != null }) throw Jump(a.label)
            else Fail(null, "跳转目标「${a.label}」不存在")
            ActionType.STOP -> throw Stop("「${a.desc.ifBlank { "停止" }}」结束脚本")
            ActionType.SET_VAR -> { vars.declare(a.varName, a.varType, "", a.varValue); null }
            // A missing node is counted as WAIT_TIMEOUT, and so as a miss.
            ActionType.CAPTURE_TO_VAR -> {
                val hit = vision.findNode(a.nodeId, a.nodeClass, a.nodeText, a.nodeDepthMin, a.nodeDepthMax)
                if (hit == null) Fail(FailReason.WAIT_TIMEOUT, "未找到要截取文字的节点")
                else { vars.set(a.varName, hit.text); null }
            }
            ActionType.TOAST -> { show(a); null }
            ActionType.VAR_DIALOG -> askVars()
        }
        // Only successful find actions add to hit. WAIT_TIMEOUT and AI_NO_MATCH failures count as
        // misses, and every other failure counts as a fail.
        if (fail == null && a.type in FIND_TYPES) stats.hit++
        if (fail != null) if (fail.reason == FailReason.WAIT_TIMEOUT || fail.reason == FailReason.AI_NO_MATCH) stats.miss++ else stats.fail++
        return fail
    }

    private suspend fun runChildren(a: Action, scope: Listeners): Fail? {
        // RANDOM shuffles before the limit, so limitCount picks a random subset; other orders take
        // the first limitCount children.
        var list = if (a.order == ListOrder.RANDOM) a.children.shuffled() else a.children
        if (a.limitCount > 0) list = list.take(a.limitCount)
        hooks(scope.beforeList); hooks(a.listeners.beforeList)
        // PARALLEL launches every child at once inside coroutineScope, which waits for all of
        // them; an exception from one child cancels the rest.
        if (a.order == ListOrder.PARALLEL) coroutineScope { list.forEach { c -> launch { runAction(c, scope) } } }
        else runList(list, scope)
        hooks(a.listeners.afterList); hooks(scope.afterList)
        // The group always reports success; a child's failure is logged and hooked inside its own
        // runAction.
        return null
    }

    private fun runJs(a: Action): Fail? {
        // 授权由主界面的同意弹窗写入：需征得同意的脚本仅「本次允许 / 始终允许」放行，与主界面询问的范围一致。
        val g = grants.effective(root.name)
        // Grants are looked up under the top script's name, even inside a sub-script.
        if (ScriptGrants.needsConsent(root) && g != ScriptGrant.ALLOW_ONCE && g != ScriptGrant.ALLOW_ALWAYS) {
            return Fail(null, "未获运行 JS 代码的授权（$g），已跳过")
        }
        return try {
            // The code runs first, then the named function with no arguments, both against the
            // live variables. Either part may be blank.
            if (a.jsCode.isNotBlank()) engine.run(a.jsCode, vars.live())
            if (a.jsFunc.isNotBlank()) engine.call(a.jsFunc, emptyList(), vars.live())
            null
        } catch (e: ExprEngine.ExprException) {
            Fail(null, "JS 出错：${e.message}")
        }
    }

    // ── 条件 ────────────────────────────────────────────────────────

    private suspend fun check(c: Condition, key: String): Boolean {
        // The region is resolved for every kind, but only the image, color and AI searches use it.
        val region = RoiExpr.resolveRegion(c.region)
        val r = when (c.kind) {
            ConditionKind.APPEAR_IMAGE ->
                vision.imageExists(c.imageData, region, c.imageSimilarity, c.filters, 0.0, density.toDouble())
            ConditionKind.APPEAR_TEXT -> vision.findTextNode(c.text, c.textRegex) != null
            ConditionKind.APPEAR_COLOR -> vision.findColor(c.color, c.colorSimilarity, region, c.coordX, c.coordY) != null
            ConditionKind.APPEAR_NODE -> vision.findNode(c.nodeId, c.nodeClass, c.nodeText, c.nodeDepthMin, c.nodeDepthMax) != null
            ConditionKind.APPEAR_AI -> vision.findAiObject(c.aiLabel, c.aiThreshold, region) != null
            // Passes when it never passed for this key or intervalMs has elapsed, and only a pass
            // updates the timestamp. E.g. with intervalMs 5000 it passes at 0 s, fails at 3 s and
            // passes at 5 s.
            ConditionKind.INTERVAL -> {
                val now = SystemClock.elapsedRealtime()
                val last = lastPass[key]
                (last == null || now - last >= c.intervalMs).also { if (it) lastPass[key] = now }
            }
            // Measured from the start of the run, so sub-scripts use the same clock.
            ConditionKind.AFTER_TIME -> SystemClock.elapsedRealtime() - startedAt >= c.afterTimeMs
            // 子条件可能是屏幕类，逐个判定后按 combine 折叠（与 ConditionEvaluator 同一规则）。
            ConditionKind.COMBINE -> {
                // Every child is evaluated without short-circuiting, so each screen search and
                // INTERVAL update always happens.
                val rs = c.children.map { check(it, key) }
                when (c.combine) {
                    Combine.ALL -> rs.all { it }
                    Combine.ANY -> rs.any { it }
                    // E.g. three children with two true pass when runCountLimit is 2.
                    Combine.N -> rs.count { it } >= c.runCountLimit
                }
            }
            // ABORT holds only if it has children and all of them hold; an empty ABORT never
            // fires.
            ConditionKind.ABORT -> c.children.isNotEmpty() && c.children.all { check(it, key) }
            else -> evaluator.eval(c, vars.live(), { k -> (if (c.countOnlySuccess) oks[k] else runs[k]) ?: 0 }, key)
        }
        // invert flips every kind. An inverted INTERVAL still records its pass even though it
        // returns false.
        return r != c.invert
    }

    /** 条件重复检测的时长上限：次数 × 间隔；次数 0 为无限等。 */
    private fun timeoutOf(c: Condition): Long =
        if (c.repeatCheckMax > 0) c.repeatCheckMax * c.repeatCheckIntervalMs else Long.MAX_VALUE

    /** 条件重复检测的轮询间隔：按条件的检测间隔；有限等待且为逐帧档位时按识别设置加速（[WaitGate.pollIntervalMs]）。 */
    private fun intervalOf(c: Condition): Long = WaitGate.pollIntervalMs(c.repeatCheckIntervalMs, tuning.intervalMs,
        c.repeatCheckMax == WaitGate.INFINITE, tuning.pollMode != PollMode.LEGACY_100 && tuning.pollMode != PollMode.LEGACY_300)

    /**
     * 每 [intervalMs]（默认识别设置的轮询间隔）反复判定 [test]，为真即返回 true；等满 [timeoutMs] 仍不成立返回 false。
     * 等待中把进度交给 [onWait]；每次重试前丢弃缓存帧，保证看到的是新画面。
     */
    private suspend fun waitFor(target: String, timeoutMs: Long, intervalMs: Long = tuning.intervalMs, test: suspend () -> Boolean): Boolean {
        var waited = 0L
        try {
            // The test is tried before any wait, so an immediate success never reports progress.
            while (!test()) {
                // The timeout is compared with the summed intervals, not the clock, so slow tests
                // make the real wait longer. E.g. timeout 3000 and interval 1000 allow four tests,
                // at 0, 1000, 2000 and 3000.
                if (waited >= timeoutMs) return false
                // A total of 0 tells the listener that the wait has no bound.
                onWait(WaitStatus(target, waited, if (timeoutMs == Long.MAX_VALUE) 0 else timeoutMs))
                delay(intervalMs)
                waited += intervalMs
                // Time spent paused is not added to waited.
                gate()
                vision.invalidateFrame()
            }
            return true
        } finally {
            // Progress is cleared only if it was ever reported.
            if (waited > 0) onWait(null)
        }
    }

    // ── 找目标并点击 ──────────────────────────────────────────────

    /**
     * 在重试窗口内找目标并点其中心（加偏移与抖动）。开启运动预测与窄 ROI 时先在预测位置附近找，
     * 找不到再全区域找；未命中时存一帧截图到 files/debug。
     */
    private suspend fun findAndTap(
        a: Action, what: String, miss: FailReason = FailReason.WAIT_TIMEOUT,
        find: suspend (Region) -> Pair<Int, Int>?,
    ): Fail? {
        val key = keyOf(a)
        val region = RoiExpr.resolveRegion(a.region)
        // One predictor per action key keeps learning from every hit of that action.
        val predictor = if (tuning.motionPrediction) predictors.getOrPut(key) { MotionPredictor() } else null
        val (w, h) = size()
        var hit: Pair<Int, Int>? = null
        waitFor("$what ${a.desc}", tuning.retryWindowMs) {
            // The predicted ROI is intersected with the action's region, and an empty intersection
            // is discarded. E.g. a prediction of 0.4–0.6 and a region of 0.5–1.0 horizontally give
            // 0.5–0.6.
            val narrow = if (tuning.narrowRoi) predictor?.predictRoi(SystemClock.elapsedRealtime(), w, h)?.let {
                Region(maxOf(it.left, region.leftPct), maxOf(it.top, region.topPct),
                    minOf(it.right, region.rightPct), minOf(it.bottom, region.bottomPct))
            }?.takeIf { it.leftPct < it.rightPct && it.topPct < it.bottomPct } else null
            // A miss in the narrow ROI falls back to the full region within the same try.
            hit = narrow?.let { find(it) } ?: find(region)
            hit != null
        }
        val (x, y) = hit ?: run {
            // The frame is saved under the action's description or type name, and its path is
            // added to the detail only when saving succeeded.
            val shot = vision.dumpFrame(File(ctx.filesDir, "debug"), a.desc.ifBlank { a.type.name })
            return Fail(miss, "未找到$what" + (shot?.let { "，当时画面已存 $it" } ?: ""))
        }
        // Only the raw hit feeds the predictor and the drift tracker, before offset and jitter are
        // applied.
        predictor?.observe(x.toDouble(), y.toDouble(), SystemClock.elapsedRealtime())
        noteDrift(key, x, y)
        // Jitter is drawn separately per axis, uniformly from −jitterPx to jitterPx inclusive;
        // e.g. 3 gives one of −3…3.
        val jx = if (a.jitterPx > 0) Random.nextInt(-a.jitterPx, a.jitterPx + 1) else 0
        val jy = if (a.jitterPx > 0) Random.nextInt(-a.jitterPx, a.jitterPx + 1) else 0
        // Clamping keeps the tap on screen after offset and jitter are added.
        return tap(PickerGeometry.clamp((x + a.offsetX + jx).toFloat(), w) to PickerGeometry.clamp((y + a.offsetY + jy).toFloat(), h),
            a.holdMs, VisualKind.TAP)
    }

    /** 在重试窗口内找节点，先走无障碍点击（nodeDirectClick 时跳过），点不成再按坐标点它的中心。 */
    private suspend fun clickNode(a: Action, what: String, find: suspend () -> NodeHit?): Fail? {
        var node: NodeHit? = null
        waitFor("$what ${a.desc}", tuning.retryWindowMs) { find().also { node = it } != null }
        val hit = node ?: return Fail(FailReason.WAIT_TIMEOUT, "未找到$what")
        // A successful node click sends no gesture. The coordinate fallback applies offset but no
        // jitter.
        if (nodeFinder.click(hit, a.nodeDirectClick)) return null
        val (w, h) = size()
        return tap(PickerGeometry.clamp((hit.centerX + a.offsetX).toFloat(), w) to PickerGeometry.clamp((hit.centerY + a.offsetY).toFloat(), h),
            a.holdMs, VisualKind.TAP)
    }

    /** 同一动作前后两次命中位置的位移记入漂移预算，超预算时告警布局已变。 */
    private fun noteDrift(key: String, x: Int, y: Int) {
        // The first hit for a key only stores a position, and later hits feed the movement to the
        // tracker. E.g. hits at (100,200) then (130,200) record dx 30, dy 0. A warning resets the
        // tracker.
        lastHit[key]?.let { (px, py) ->
            drift.record((x - px).toDouble(), (y - py).toDouble())?.let { RunLog.w(TAG, it); drift.reset() }
        }
        lastHit[key] = x to y
    }

    private suspend fun input(a: Action): Fail? {
        // When a target node is described, it is clicked first; if it is not found, input still
        // proceeds.
        if (a.nodeId.isNotBlank() || a.nodeClass.isNotBlank() || a.nodeText.isNotBlank()) {
            vision.findNode(a.nodeId, a.nodeClass, a.nodeText, a.nodeDepthMin, a.nodeDepthMax)?.let { nodeFinder.click(it, false) }
        }
        // Setting text on a node through nodeFinder is tried first; the input method service is
        // the fallback.
        if (nodeFinder.setText(a.text)) return null
        val ime = ImeService.instance ?: return Fail(null, "没有可输入的焦点输入框")
        // commitText runs on the main thread.
        withContext(Dispatchers.Main) { ime.commitText(a.text) }
        return null
    }

    // ── 手势 ────────────────────────────────────────────────────────

    private fun size(): Pair<Int, Int> = service.frame()?.let { it.width to it.height }
        ?: (ctx.resources.displayMetrics.widthPixels to ctx.resources.displayMetrics.heightPixels)

    /** 动作坐标按单位换成屏幕像素（百分比 / dp / px），夹在屏幕内。 */
    private fun point(x: Double, y: Double, unit: CoordUnit): Pair<Float, Float> {
        // PCT goes through PickerGeometry.px, and DP is multiplied by density, e.g. 100 dp at
        // density 2.75 gives 275 px.
        val (w, h) = size()
        return when (unit) {
            CoordUnit.PCT -> PickerGeometry.px(x, w) to PickerGeometry.px(y, h)
            CoordUnit.DP -> PickerGeometry.clamp((x * density).toFloat(), w) to PickerGeometry.clamp((y * density).toFloat(), h)
            CoordUnit.PX -> PickerGeometry.clamp(x.toFloat(), w) to PickerGeometry.clamp(y.toFloat(), h)
        }
    }

    // Needs at least one point. A single point gives a path with only a move, which is what taps
    // use.
    private fun path(pts: List<Pair<Float, Float>>) = Path().apply {
        moveTo(pts[0].first, pts[0].second)
        for (p in pts.drop(1)) lineTo(p.first, p.second)
    }

    // Interleaves the points as x0, y0, x1, y1, … for drawing cues.
    private fun flat(pts: List<Pair<Float, Float>>) = FloatArray(pts.size * 2) { if (it % 2 == 0) pts[it / 2].first else pts[it / 2].second }

    // StrokeDescription rejects a zero duration, hence the 1 ms minimum. With holdMs 0, the cue
    // still lasts visual.tapMs.
    private suspend fun tap(p: Pair<Float, Float>, holdMs: Long, kind: VisualKind): Fail? =
        dispatch(listOf(GestureDescription.StrokeDescription(path(listOf(p)), 0, holdMs.coerceAtLeast(1))),
            kind, floatArrayOf(p.first, p.second), holdMs)

    private suspend fun stroke(pts: List<Pair<Float, Float>>, durMs: Long): Fail? =
        dispatch(listOf(GestureDescription.StrokeDescription(path(pts), 0, durMs.coerceAtLeast(1))),
            VisualKind.SWIPE, VisualGeometry.resample(flat(pts)), durMs)

    private suspend fun curve(a: Action): Fail? {
        val s = point(a.x, a.y, a.unit); val c = point(a.cx, a.cy, a.unit); val e = point(a.x2, a.y2, a.unit)
        // A quadratic curve from the start to the end point with (cx, cy) as the control point.
        val p = Path().apply { moveTo(s.first, s.second); quadTo(c.first, c.second, e.first, e.second) }
        return dispatch(listOf(GestureDescription.StrokeDescription(p, 0, a.durationMs.coerceAtLeast(1))), VisualKind.SWIPE,
            VisualGeometry.quad(s.first, s.second, c.first, c.second, e.first, e.second), a.durationMs)
    }

    /** 录制轨迹按点的时间戳回放；时间戳缺失时用动作时长。 */
    private suspend fun replay(points: List<PathPoint>, a: Action): Fail? {
        if (points.isEmpty()) return Fail(null, "轨迹为空")
        // Points stamped at 120 and 920 ms give an 800 ms stroke.
        val span = points.last().tMs - points.first().tMs
        return stroke(points.map { point(it.x, it.y, a.unit) }, if (span > 0) span else a.durationMs)
    }

    /** 多指：每根手指一笔，按各自的起始延迟同时派发。 */
    private suspend fun fingers(a: Action): Fail? {
        // Fingers without points are dropped before the strokes are built.
        val fs = a.fingers.filter { it.points.isNotEmpty() }
        if (fs.isEmpty()) return Fail(null, "没有手指轨迹")
        var end = 0L
        val strokes = fs.map { f ->
            val span = f.points.last().tMs - f.points.first().tMs
            val dur = (if (span > 0) span else a.durationMs).coerceAtLeast(1)
            // end is the latest finish, e.g. delays 0 and 300 with 500 ms strokes give 800 ms for
            // the cue.
            end = maxOf(end, f.startDelayMs + dur)
            GestureDescription.StrokeDescription(path(f.points.map { point(it.x, it.y, a.unit) }), f.startDelayMs, dur)
        }
        val starts = fs.map { point(it.points[0].x, it.points[0].y, a.unit) }
        return dispatch(strokes, VisualKind.MULTI_TOUCH, flat(starts), end)
    }

    /** 双指缩放：以 (x, y) 为中心，(x2, y2) 为一指外端（未设时取屏宽 1/4 处），另一指对称。 */
    private suspend fun pinch(a: Action): Fail? {
        val (w, h) = size()
        val c = point(a.x, a.y, a.unit)
        // (0,0) counts as unset.
        val far = if (a.x2 != 0.0 || a.y2 != 0.0) point(a.x2, a.y2, a.unit) else (c.first + w / 4f) to c.second
        val dx = far.first - c.first; val dy = far.second - c.second
        // at(t) is the point a fraction t of the way from the center toward far. A negative t
        // mirrors it through the center for the second finger.
        fun at(t: Float) = PickerGeometry.clamp(c.first + dx * t, w) to PickerGeometry.clamp(c.second + dy * t, h)
        // Fingers move between 20% and 100% of the span. E.g. with center x 500 and far x 770,
        // PINCH_OUT moves the first finger 554→770 and the second 446→230.
        val (from, to) = if (a.type == ActionType.PINCH_OUT) 0.2f to 1f else 1f to 0.2f
        val dur = a.durationMs.coerceAtLeast(1)
        val strokes = listOf(
            GestureDescription.StrokeDescription(path(listOf(at(from), at(to))), 0, dur),
            GestureDescription.StrokeDescription(path(listOf(at(-from), at(-to))), 0, dur),
        )
        return dispatch(strokes, VisualKind.MULTI_TOUCH, flat(listOf(at(from), at(-from))), dur)
    }

    private suspend fun dispatch(
        strokes: List<GestureDescription.StrokeDescription>, kind: VisualKind, cuePts: FloatArray, durMs: Long,
    ): Fail? {
        // The preview cue is shown and waited out before the gesture is built.
        if (visual.enabled && visual.previewEnabled) {
            cue(VisualKind.PREVIEW, cuePts, visual.previewMs)
            delay(visual.previewMs)
        }
        val g = GestureDescription.Builder().apply { strokes.forEach { addStroke(it) } }.build()
        // The cue lasts at least visual.tapMs, so short taps stay visible.
        cue(kind, cuePts, maxOf(durMs, visual.tapMs))
        val ok = service.dispatch(g)
        // 手势之后画面已变，丢弃缓存帧。
        vision.invalidateFrame()
        // Both cancellation and outright refusal become COORD_MISS.
        return if (ok) null else Fail(FailReason.COORD_MISS, "手势被系统取消")
    }

    private fun cue(kind: VisualKind, pts: FloatArray, durMs: Long) {
        onCue(VisualCue(++cueId, kind, SystemClock.uptimeMillis(), durMs, pts, step, stepTotal))
    }

    // ── 提示 / 变量弹窗 ──────────────────────────────────────────────

    private fun toast(msg: String, durMs: Long) {
        Handler(Looper.getMainLooper()).post {
            // Posting to the main looper lets this be called from any thread. Durations above 2000
            // ms use LENGTH_LONG, e.g. 3500; anything else uses LENGTH_SHORT.
            Toast.makeText(ctx, msg, if (durMs > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun show(a: Action) = withContext(Dispatchers.Main) {
        when (a.toastStyle) {
            ToastStyle.TOAST -> toast(a.text, a.toastDurationMs)
            ToastStyle.NOTIFICATION -> {
                val n = Notification.Builder(ctx, NymphApp.CHANNEL_STATUS)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle(root.name)
                    .setContentText(a.text)
                    .setTimeoutAfter(a.toastDurationMs)
                    .build()
                // The fixed id means each new notification replaces the previous one.
                ctx.getSystemService(NotificationManager::class.java).notify(TOAST_NM_ID, n)
            }
            ToastStyle.DIALOG -> {
                val dlg = AlertDialog.Builder(ctx).setTitle(root.name).setMessage(a.text).setPositiveButton("确定", null).create()
                // The overlay window type lets the dialog appear from a non-activity context over
                // other apps.
                dlg.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                dlg.show()
                // Dismissed after toastDurationMs; runCatching absorbs a dismiss on a dialog that
                // is already gone.
                Handler(Looper.getMainLooper()).postDelayed({ runCatching { dlg.dismiss() } }, a.toastDurationMs)
            }
        }
    }

    /** 弹窗让用户填写需要输入的脚本变量（VariableDef.requireInput），确定后写入变量表。 */
    private suspend fun askVars(): Fail? {
        val defs = root.variables.filter { it.requireInput }
        // With no variables needing input, the step succeeds without showing a dialog.
        if (defs.isEmpty()) return null
        val values = withContext(Dispatchers.Main) {
            // Suspends until OK, Cancel or back. Every path resumes at most once, guarded by
            // isActive.
            suspendCancellableCoroutine<List<String>?> { cont ->
                val edits = defs.map { d ->
                    EditText(ctx).apply { hint = d.display.ifBlank { d.name }; setText(vars.getString(d.name)) }
                }
                val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; edits.forEach { addView(it) } }
                val dlg = AlertDialog.Builder(ctx).setTitle("填写变量").setView(box)
                    .setPositiveButton("确定") { _, _ -> if (cont.isActive) cont.resume(edits.map { it.text.toString() }) }
                    .setNegativeButton("取消") { _, _ -> if (cont.isActive) cont.resume(null) }
                    .setOnCancelListener { if (cont.isActive) cont.resume(null) }
                    .create()
                dlg.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                dlg.show()
                // If the run is cancelled while the dialog is open, the dialog is dismissed on the
                // main thread.
                cont.invokeOnCancellation { Handler(Looper.getMainLooper()).post { dlg.dismiss() } }
            }
        } ?: return Fail(null, "变量输入已取消")
        // Values are matched to definitions by position and redeclared with the original type and
        // expression.
        defs.zip(values).forEach { (d, v) -> vars.declare(d.name, d.type, d.expression, v) }
        return null
    }

    // ── 小工具 ──────────────────────────────────────────────────────

    /** 暂停闸门：暂停时挂起到继续；同时是取消检查点。 */
    private suspend fun gate() {
        // Throws if the run was cancelled, even when not paused.
        currentCoroutineContext().ensureActive()
        // Returns at once when not paused; otherwise it suspends until resume() sets the flag to
        // false.
        paused.first(notPaused)
    }

    private suspend fun sleep(base: Long, random: Long) {
        // E.g. base 1000 and random 500 give the jittered 1000 ms plus 0–500 ms.
        val ms = (if (base > 0) jitter.intervalMs(base) else 0L) + (if (random > 0) Random.nextLong(random + 1) else 0L)
        if (ms > 0) delay(ms)
    }

    private fun keyOf(a: Action): String = System.identityHashCode(a).toString()

    /** 标签所在下标；没有同名标签时按 1 起的序号解释。 */
    private fun indexOfLabel(list: List<Action>, label: String): Int? {
        // GOTO actions are never targets, so a GOTO carrying the same label does not jump to
        // itself.
        val i = list.indexOfFirst { it.label == label && it.type != ActionType.GOTO }
        if (i >= 0) return i
        // Numeric labels count from 1, e.g. "1" → index 0; a number out of range gives null.
        return label.toIntOrNull()?.minus(1)?.takeIf { it in list.indices }
    }

    // Depth-first, first match wins. Unlike indexOfLabel, a GOTO action can match too.
    private fun findLabel(list: List<Action>, label: String): Action? {
        for (a in list) {
            if (a.label == label) return a
            findLabel(a.children, label)?.let { return it }
        }
        return null
    }

    companion object {
        private const val TAG = "Runner"
        private const val TOAST_NM_ID = 4
        /**
         * The shared empty scope that hooks() runs its lists with.
         */
        private val NO_LISTENERS = Listeners()
        /**
         * Only these types add to stats.hit on success.
         */
        private val FIND_TYPES = setOf(
            ActionType.CLICK_IMAGE, ActionType.CLICK_TEXT, ActionType.CLICK_COLOR, ActionType.CLICK_NODE, ActionType.CLICK_AI,
        )
    }
}
