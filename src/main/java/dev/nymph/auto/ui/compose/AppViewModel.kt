/*
 * Holds the app's main screen state and turns UI actions into calls on the script store, the run,
 * recording and log services, and the Android system. One state flow carries everything: refresh()
 * rebuilds a full snapshot on the IO dispatcher, while a one-second loop patches only the live run
 * and recording fields in between. Actions report back either as a nullable error string (null
 * means success), as a RunAttempt, or through an onDone callback invoked on the main thread.
 * Running a script that needs consent takes two calls: attemptRun first, then startAfterConsent
 * with the user's choice.
 */
package dev.nymph.auto.ui.compose

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.nymph.auto.core.importer.Importer
import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.runner.RecognitionTuning
import dev.nymph.auto.core.store.ScriptGrant
import dev.nymph.auto.core.store.ScriptGrants
import dev.nymph.auto.core.store.ScriptRepository
import dev.nymph.auto.core.store.ScriptStore
import dev.nymph.auto.core.visual.VisualConfig
import dev.nymph.auto.engine.AutoClickService
import dev.nymph.auto.log.LogStore
import dev.nymph.auto.service.RecordingService
import dev.nymph.auto.service.RunnerService
import dev.nymph.auto.visual.RecognitionSettings
import dev.nymph.auto.visual.SceneGuardSettings
import dev.nymph.auto.visual.VisualSettings
import java.io.BufferedInputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * A getter, so each use re-reads the Application from the ViewModel instead of holding a
     * field.
     */
    private val ctx get() = getApplication<Application>()
    /**
     * Scripts live in the "scripts" folder, their history in its ".history" subfolder; the grants
     * keep their own folder, since the store reads every .json of its folder as a script.
     */
    val store = ScriptStore(File(ctx.filesDir, "scripts"))
    /**
     * The repository shares the store, so saves made through it show up in store.list() while the
     * previous version goes into the history folder.
     */
    val repo = ScriptRepository(store, File(ctx.filesDir, "scripts/.history"))
    private val grants = ScriptGrants(File(ctx.filesDir, "grants"))

    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()
    /**
     * Keeps the latest refresh so a new call can cancel one still in flight.
     */
    private var refreshJob: Job? = null

    init {
        refresh()
        // Polls the service companions' live fields once a second for as long as viewModelScope is
        // alive, since nothing here is pushed from the services.
        viewModelScope.launch {
            while (isActive) {
                val running = RunnerService.liveState != RunnerService.State.IDLE
                val liveActive = RecordingService.liveActive
                val startedAt = RecordingService.liveStartedAt
                // Whole seconds since recording began, floored by integer division: startedAt
                // 10_000 ms and now 73_500 ms give 63. A zero start or an inactive recording shows
                // 0.
                val elapsed = if (liveActive && startedAt > 0)
                    (SystemClock.elapsedRealtime() - startedAt) / 1000 else 0L
                // Merges into the current state so the script list, permissions and settings from
                // the last snapshot stay as they were.
                _state.update { cur ->
                    cur.copy(
                        running = running,
                        runningName = RunnerService.liveScriptName,
                        recording = liveActive,
                        recordCount = RecordingService.liveCount,
                        recordSeconds = elapsed,
                        recordName = RecordingService.liveName,
                    )
                }
                delay(1_000)
            }
        }
    }

    /** 后台刷新脚本列表 + 权限 + 设备信息 */
    fun refresh() {
        // Cancelling first stops an older, slower snapshot from landing after a newer one.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            val snapshot = withContext(Dispatchers.IO) { buildSnapshot() }
            // The snapshot replaces the whole state, so any field buildSnapshot doesn't set
            // (recordSeconds, for one) takes the AppUiState default until the next poll tick.
            _state.update { snapshot }
        }
    }

    private fun buildSnapshot(): AppUiState {
        // A store that fails to list shows as an empty list rather than an error.
        val scripts = runCatching { store.list() }.getOrDefault(emptyList())
            .map { ScriptUi(it.name, it.steps, it.savedAt, it.deps.oneLine(), it.deps.packages,
                it.deps.needsScreenshot, it.deps.needsAi) }
        // The query is carried over from the state as it was when the snapshot began.
        return AppUiState(
            loading = false,
            scripts = scripts,
            query = _state.value.query,
            a11yOn = AutoClickService.isEnabled(ctx),
            overlayOn = Settings.canDrawOverlays(ctx),
            notifyOn = notificationGranted(),
            batteryFree = batteryUnrestricted(),
            running = RunnerService.liveState != RunnerService.State.IDLE,
            runningName = RunnerService.liveScriptName,
            recording = RecordingService.liveActive,
            recordCount = RecordingService.liveCount,
            recordName = RecordingService.liveName,
            sdk = Build.VERSION.SDK_INT,
            abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "",
            versionName = versionName(),
            crashPending = LogStore.hasCrash(),
            verbose = LogStore.verbose,
            visual = runCatching { VisualSettings.load(ctx) }.getOrDefault(VisualConfig()),
            sceneGuard = runCatching { SceneGuardSettings.load(ctx) }.getOrDefault(true),
            recognition = runCatching { RecognitionSettings.load(ctx) }.getOrDefault(RecognitionTuning()),
        )
    }

    /** 保存视觉识别配置并刷新状态 */
    fun setVisual(next: VisualConfig) {
        // A failed save is ignored; the UI still shows the new value for this session.
        runCatching { VisualSettings.save(ctx, next) }
        _state.update { it.copy(visual = next) }
    }

    /** 保存场景校验开关并刷新状态 */
    fun setSceneGuard(enabled: Boolean) {
        runCatching { SceneGuardSettings.save(ctx, enabled) }
        _state.update { it.copy(sceneGuard = enabled) }
    }

    /** 保存识图调节参数并刷新状态 */
    fun setRecognition(next: RecognitionTuning) {
        runCatching { RecognitionSettings.save(ctx, next) }
        _state.update { it.copy(recognition = next) }
    }

    /** 保存详细日志开关并刷新状态 */
    fun setVerbose(on: Boolean) {
        runCatching { LogStore.setVerbose(ctx, on) }
        _state.update { it.copy(verbose = on) }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices count as
     * granted.
     */
    private fun notificationGranted(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else true

    /**
     * A missing PowerManager or any exception reads as restricted.
     */
    private fun batteryUnrestricted(): Boolean = runCatching {
        val pm = ctx.getSystemService(PowerManager::class.java)
        pm?.isIgnoringBatteryOptimizations(ctx.packageName) == true
    }.getOrDefault(false)

    /**
     * API 33 and up use the PackageInfoFlags overload; any failure yields an empty version string.
     */
    private fun versionName(): String = runCatching {
        val pm = ctx.packageManager
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            pm.getPackageInfo(ctx.packageName, PackageManager.PackageInfoFlags.of(0))
        else @Suppress("DEPRECATION") pm.getPackageInfo(ctx.packageName, 0)
        info.versionName.orEmpty()
    }.getOrDefault("")

    /**
     * Only stores the text; no filtering is done here.
     */
    fun setQuery(q: String) = _state.update { it.copy(query = q) }

    /** 读外部 URI 走一遍统一导入；IO 在后台线程跑，结果经主线程回调 */
    fun import(uri: Uri, onDone: (msg: String) -> Unit) {
        viewModelScope.launch {
            val msg = withContext(Dispatchers.IO) {
                runCatching {
                    // A null stream becomes an empty string and so falls into the blank-file
                    // message below.
                    val text = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                    if (text.isBlank()) return@runCatching "导入失败：文件为空或无法读取"
                    // A null result carries its reason in err; any thrown exception is caught by
                    // getOrElse below and reported as a read failure.
                    val (pr, err) = Importer.import(text, 1)
                    if (pr == null) return@runCatching "导入失败：${err?.reason ?: "未知原因"}"
                    // Saved straight through the store, not through the repository.
                    store.save(pr.script)
                    RunLog.i("Import", "导入成功「${pr.script.name}」${pr.script.totalActionCount()} 步${pr.note}")
                    "已导入「${pr.script.name}」${pr.script.totalActionCount()} 步"
                }.getOrElse { e ->
                    RunLog.e("Import", "读取失败：${e.message}")
                    "读取文件失败：${e.message ?: e.javaClass.simpleName}"
                }
            }
            // Refresh so the new script appears, then report on Main because the callback may
            // touch UI.
            refresh()
            withContext(Dispatchers.Main) { onDone(msg) }
        }
    }

    /**
     * Checks run in a fixed order: the script must load, then the accessibility service must be
     * on, then overlay permission must be granted, and only then is consent looked at.
     */
    fun attemptRun(name: String): RunAttempt {
        val script = runCatching { store.load(name) }.getOrNull()
            ?: return RunAttempt.Failed("脚本读取失败（文件可能已损坏）")
        val enabled = AutoClickService.isEnabled(ctx)
        if (!enabled) return RunAttempt.Failed("请先开启无障碍服务")
        if (!Settings.canDrawOverlays(ctx)) return RunAttempt.Failed("请先授予悬浮窗权限")
        // The prompt appears only when the script needs consent and its effective grant is still
        // ASK. A deny grant refuses the run without asking; an allow grant skips the prompt.
        if (ScriptGrants.needsConsent(script)) when (grants.effective(script.name)) {
            ScriptGrant.ASK -> return RunAttempt.NeedConsent(script)
            ScriptGrant.DENY_ONCE, ScriptGrant.DENY_ALWAYS -> return RunAttempt.Failed("已拒绝运行该脚本（含 JS 代码）")
            else -> {}
        }
        return startRun(script)
    }

    /**
     * Records the user's choice before acting on it. Either deny option returns Failed without
     * starting, and the once variants go through grantOnce while the always variants go through
     * persist.
     */
    fun startAfterConsent(script: Script, grant: ScriptGrant): RunAttempt {
        when (grant) {
            ScriptGrant.ALLOW_ONCE -> grants.grantOnce(script.name, ScriptGrant.ALLOW_ONCE)
            ScriptGrant.ALLOW_ALWAYS -> grants.persist(script.name, ScriptGrant.ALLOW_ALWAYS)
            ScriptGrant.DENY_ONCE -> { grants.grantOnce(script.name, ScriptGrant.DENY_ONCE); return RunAttempt.Failed("已拒绝运行（本次运行内不再提示）") }
            ScriptGrant.DENY_ALWAYS -> { grants.persist(script.name, ScriptGrant.DENY_ALWAYS); return RunAttempt.Failed("已拒绝运行（以后不再提示）") }
            // ASK records nothing and starts the run anyway.
            ScriptGrant.ASK -> {/* no-op */}
        }
        return startRun(script)
    }

    private fun startRun(script: Script): RunAttempt {
        // Written back before starting because the service is handed only the name and loads the
        // script itself; a failed save is ignored.
        runCatching { store.save(script) }
        return try {
            // Any Exception from starting the service becomes Failed carrying only the exception's
            // class name.
            RunnerService.startByName(ctx, script.name)
            RunLog.i("Main", "启动运行服务：「${script.name}」")
            RunAttempt.Started(script.name)
        } catch (e: Exception) {
            RunLog.e("Main", "启动服务失败：${e.javaClass.simpleName}: ${e.message}")
            RunAttempt.Failed("启动运行服务失败：${e.javaClass.simpleName}")
        }
    }

    fun stopRunning() {
        runCatching {
            // Stopping is sent as an ACTION_STOP intent to the running service; failures are
            // swallowed.
            ctx.startService(Intent(ctx, RunnerService::class.java).setAction(RunnerService.ACTION_STOP))
        }
    }

    /**
     * Returns null on success, otherwise a message fit to show the user.
     */
    fun startRecording(): String? {
        val enabled = AutoClickService.isEnabled(ctx)
        if (!enabled) return "请先开启无障碍服务"
        return try { RecordingService.start(ctx); null } catch (e: Exception) {
            RunLog.e("Main", "启动录制失败：${e.javaClass.simpleName}: ${e.message}")
            "启动录制失败：${e.javaClass.simpleName}"
        }
    }

    fun stopRecording() { RecordingService.stop(ctx) }

    fun deleteScript(name: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                // History is purged only when the current file was actually removed, so a failed
                // delete keeps all versions.
                val removed = store.delete(name)
                if (removed) repo.purge(name)
                removed
            }
            if (ok) RunLog.i("Store", "删除脚本「$name」及其历史版本")
            refresh()
            withContext(Dispatchers.Main) { onDone(ok) }
        }
    }

    /** 某脚本的历史版本列表。 */
    fun scriptVersions(name: String): List<ScriptRepository.Version> =
        runCatching { repo.versions(name) }.getOrDefault(emptyList())

    /** 回退到历史版本 revision：以该版本内容为当前版本保存（原当前版本入历史，仍可回）。 */
    fun restoreScript(name: String, revision: Int): String? {
        // A missing revision and a throwing restore both end up as the same not-found message.
        val old = runCatching { repo.restore(name, revision) }.getOrNull()
            ?: return "历史版本 r$revision 不存在或已损坏"
        val restored = old.copy(name = name)   // 回退后仍用当前脚本名
        return saveScript(restored)
    }

    /** 读取脚本，失败时返回 null。 */
    fun loadScript(name: String): Script? = runCatching { store.load(name) }.getOrNull()

    /** 把改好的脚本入库（上一版落历史）。 */
    fun saveScript(script: Script): String? = try {
        // The returned script carries the revision number it was stored under.
        val saved = repo.save(script)
        RunLog.i("Store", "保存脚本「${saved.name}」r${saved.revision}（${saved.actions.size} 个顶层动作，上一版已入历史）")
        // Success returns null after refreshing; any Exception becomes a message naming its class.
        refresh(); null
    } catch (e: Exception) {
        "保存失败：${e.javaClass.simpleName}"
    }

    fun shareScript(name: String): String? {
        // Finds the entry by listing the store, since the entry, not the loaded script, carries
        // the backing file.
        val el = runCatching { store.list().firstOrNull { it.name == name } }.getOrNull()
            ?: return "脚本不存在"
        return try {
            // The authority string must match the FileProvider declared for the app, and the file
            // must sit under a path it exposes.
            val uri = FileProvider.getUriForFile(ctx, "dev.nymph.auto.fileprovider", el.file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"; putExtra(Intent.EXTRA_SUBJECT, name)
                putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK is required because ctx is the Application context, not an Activity.
            ctx.startActivity(Intent.createChooser(send, "导出脚本（明文 JSON）").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            null
        } catch (e: Exception) {
            "导出失败：${e.javaClass.simpleName}"
        }
    }

    // —— 日志 ——
    fun logTail(lines: Int = 800): List<String> = runCatching { LogStore.tail(lines) }.getOrDefault(emptyList())
    /**
     * The clear is logged after clearing, so the fresh log starts with that line.
     */
    fun clearLogs() { runCatching { LogStore.clear() }; RunLog.i("Log", "日志已清空"); refresh() }
    /**
     * Returns null when sharing started, or a message naming the exception's class.
     */
    fun shareLogs(): String? = runCatching {
        val sb = StringBuilder("== NymphAuto 运行日志 ==\n"); sb.append(LogStore.exportText().ifEmpty { "（暂无日志）" })
        // A pending crash report, if any, is appended after the log text.
        LogStore.readCrash()?.let { sb.append("\n\n").append(it).append('\n') }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(Intent.EXTRA_SUBJECT, "NymphAuto 运行日志"); putExtra(Intent.EXTRA_TEXT, sb.toString())
        }
        ctx.startActivity(Intent.createChooser(send, "分享日志").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.exceptionOrNull()?.let { "分享失败：${it.javaClass.simpleName}" }

    /** 把日志 + 失败截图打包，经系统分享发出。 */
    fun exportBundle(): String? {
        // Null covers both an empty log and debug set and a failure while zipping.
        val bundle = runCatching { buildBundle() }.getOrNull()
            ?: return "调试包生成失败（无日志或无截图）"
        return try {
            val uri = FileProvider.getUriForFile(ctx, "dev.nymph.auto.fileprovider", bundle)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"; putExtra(Intent.EXTRA_SUBJECT, "NymphAuto 调试包")
                putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ctx.startActivity(Intent.createChooser(send, "发送调试包（含失败截图）").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            null
        } catch (e: Exception) {
            "发送失败：${e.javaClass.simpleName}"
        }
    }

    /** 把日志文件 + 调试截图打成 zip 写到 cache，只留最近 3 个包。 */
    private fun buildBundle(): File? {
        val logDir = File(ctx.filesDir, "logs")
        val dbgDir = File(ctx.filesDir, "debug")
        val files = buildList {
            logDir.listFiles()?.forEach { add(it) }
            dbgDir.listFiles()?.forEach { add(it) }
        }
        // Neither folder has any entries, so there is nothing to bundle.
        if (files.isEmpty()) return null
        val bundlesDir = File(ctx.cacheDir, "bundles").also { it.mkdirs() }
        // The millisecond timestamp keeps bundle names distinct and their order visible.
        val out = File(bundlesDir, "nymphauto-debug-${System.currentTimeMillis()}.zip")
        ZipOutputStream(out.outputStream().buffered(), Charsets.UTF_8).use { zos ->
            for (f in files) {
                // Each file is wrapped on its own so one unreadable file doesn't abort the rest of
                // the zip.
                runCatching {
                    // The parent folder name picks the zip folder, giving entries such as
                    // debug/x.png and logs/y.log.
                    val tag = if (f.parentFile?.name == "debug") "debug" else "logs"
                    zos.putNextEntry(ZipEntry("$tag/${f.name}"))
                    BufferedInputStream(f.inputStream()).use { it.copyTo(zos) }
                    zos.closeEntry()
                }
            }
        }
        // 只留最近 3 个调试包
        bundlesDir.listFiles()?.sortedBy { it.lastModified() }?.dropLast(3)?.forEach { runCatching { it.delete() } }
        // Pruning keeps the three newest by modification time: with five bundles, sorted oldest
        // first, dropLast(3) leaves the two oldest to delete, and the one just written is among
        // those kept.
        return out
    }

    /**
     * Refresh so crashPending drops once the report is cleared.
     */
    fun clearCrash() { LogStore.clearCrash(); refresh() }
}
