/*
 * Top-level Compose screen plus the run, floating-edit and launch helpers it calls. Screens take
 * priority in this order: the log page returns first, then the editor, then the tabbed Scaffold,
 * with dialogs layered after it. A run starts with runScript calling attemptRun. A NeedConsent
 * result stores the script in consenting, which opens the JS consent dialog. Each choice in that
 * dialog goes through startWith and startAfterConsent, which can end in the same three outcomes.
 * All data comes from vm.state, and every change goes back through vm, whose methods return null
 * or an error message for the toast.
 */
package dev.nymph.auto.ui.compose

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.store.ScriptGrant
import dev.nymph.auto.service.FloatingEditorService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * TopAppBar is part of the experimental Material 3 API, so the opt-in is needed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NymphApp(vm: AppViewModel, onPickImport: () -> Unit) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and picks
    // up the latest state when the screen returns.
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // tab and showLogs survive recreation through rememberSaveable. The remember states below are
    // lost on rotation, so an open dialog or the editor closes.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var showLogs by rememberSaveable { mutableStateOf(false) }
    // A non-null value is the script waiting for a JS consent choice, and it shows the consent
    // dialog.
    var consenting by remember { mutableStateOf<Script?>(null) }
    // deleting holds the name to confirm for deletion. editing holds the script open in the
    // editor, and null means the tabs are shown.
    var deleting by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<Script?>(null) }
    // 历史版本对话框：持有目标脚本名（null = 不显示）
    var historyFor by remember { mutableStateOf<String?>(null) }
    // When true, the video import dialog is layered over the tabs.
    var showVideoImport by remember { mutableStateOf(false) }

    // 系统返回先退出脚本日志页，别直接退 App。
    BackHandler(enabled = showLogs) { showLogs = false }

    // The launcher is declared before the early returns, so it stays registered whichever screen
    // is shown.
    val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // 不论授予拒绝都刷新
        vm.refresh()
        // The refresh runs whatever the answer, so the notification state shown in settings
        // matches the system.
        if (!granted) toast(context, "未允许通知：可在系统「应用通知设置」中手动开启")
    }

    if (showLogs) {
        LogScreen(
            loadLines = { vm.logTail() },
            onBack = { showLogs = false },
            onShare = { vm.shareLogs()?.let { toast(context, it) } },
            onExport = { vm.exportBundle()?.let { toast(context, it) } },
            onClear = { vm.clearLogs() },
        )
        // Returning here skips the Scaffold and every dialog below, so the log page covers the
        // editor as well. Pending consent, delete or history state is kept and shows again on
        // return.
        return
    }

    // The editor replaces the tabs but yields to the log page, which returns first.
    editing?.let { script ->
        EditorScreen(
            initial = script,
            viewModel = vm,
            onBack = { editing = null },
            onSave = { saved ->
                val err = vm.saveScript(saved)
                if (err == null) { toast(context, "已保存「${saved.name}」"); editing = null }
                else toast(context, err)
            },
            onFloatEdit = { id -> floatEdit(context, id) },
        )
        // The editor also returns early, so the consent, delete and history dialogs are not drawn
        // over it. Saving leaves the editor open whenever saveScript returns an error message.
        return
    }

    // The top bar offers refresh and import. The bottom bar selects tabs 0 to 2, which the when
    // below reads.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("NymphAuto") },
                actions = {
                    IconButton(onClick = { vm.refresh() }) {
                        Icon(Icons.Default.Refresh, contentDescription = "刷新")
                    }
                    IconButton(onClick = onPickImport) {
                        Icon(Icons.Default.FileUpload, contentDescription = "导入脚本")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                // Tab indices are fixed: 0 for scripts, 1 for recording and 2 for settings.
                NavigationBarItem(
                    selected = tab == 0,
                    onClick = { tab = 0 },
                    icon = { Icon(Icons.Outlined.Code, null) },
                    label = { Text("脚本") }
                )
                NavigationBarItem(
                    selected = tab == 1,
                    onClick = { tab = 1 },
                    icon = { Icon(Icons.Default.FiberManualRecord, null) },
                    label = { Text("录制") }
                )
                NavigationBarItem(
                    selected = tab == 2,
                    onClick = { tab = 2 },
                    icon = { Icon(Icons.Default.Settings, null) },
                    label = { Text("设置") }
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.TopStart) {
            // Any tab value other than 0 or 1 shows settings.
            when (tab) {
                0 -> Column(modifier = Modifier.fillMaxSize()) {
                    // 崩溃横幅：发生过崩溃 → 置顶提示，一键进日志页排查。
                    if (state.crashPending) {
                        // Opening the log sets showLogs, so the next recomposition returns early
                        // into LogScreen. Dismissing asks vm to clear the crash flag.
                        CrashBanner(onOpenLog = { showLogs = true }, onDismiss = { vm.clearCrash() })
                        Spacer(Modifier.height(2.dp))
                    }
                    // ScriptsScreen 用 weight 撑满剩余；外层给一个有限高度约束放它。
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // onEdit reloads the script from vm rather than reusing list data, and a
                        // null result only shows a toast. onRun passes a setter for consenting, so
                        // runScript can open the consent dialog.
                        ScriptsScreen(
                            state = state,
                            onQueryChange = SetQueryCallback(vm),
                            onRun = { runScript(vm, context, { consenting = it }, it) },
                            onEdit = { scriptName ->
                                val script = vm.loadScript(scriptName)
                                if (script != null) editing = script
                                else toast(context, "脚本加载失败")
                            },
                            onFloatEdit = { id -> floatEdit(context, id) },
                            onHistory = { scriptName -> historyFor = scriptName },
                            onNew = { editing = Script("未命名脚本") },
                            onShare = { scriptName -> vm.shareScript(scriptName)?.let { toast(context, it) } },
                            onDelete = { scriptName -> deleting = scriptName },
                            onImport = onPickImport,
                            onImportVideo = { showVideoImport = true },
                            onStop = { vm.stopRunning(); toast(context, "正在停止…") },
                        )
                    }
                }
                // startRecording returns an error message or null. The toast shows either that
                // error or the recording hint.
                1 -> RecordScreen(
                    state = state,
                    onStartRecord = {
                        val err = vm.startRecording()
                        toast(context, err ?: "录制中：照常操作其他 APP，点浮窗或通知栏停止")
                    },
                    onStopRecord = { vm.stopRecording() },
                    onOpenAccessibility = { launchSafely(context, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                    onOpenOverlay = {
                        launchSafely(
                            context,
                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
                        )
                    },
                )
                else -> SettingsScreen(
                    state = state,
                    onOpenAccessibility = { launchSafely(context, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                    onOpenOverlay = {
                        launchSafely(
                            context,
                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
                        )
                    },
                    onRequestNotifications = {
                        // 仅 Android 13+ 需要运行时申请通知权限
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // Below Android 13, or when already granted, nothing is launched and
                            // no refresh or toast follows.
                            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    },
                    onOpenLog = { showLogs = true },
                    onExportBundle = { vm.exportBundle()?.let { toast(context, it) } },
                    onClearLogs = { vm.clearLogs(); toast(context, "日志已清空") },
                    onRecheck = { vm.refresh(); toast(context, "已重新检测") },
                    onVerboseChange = vm::setVerbose,
                    onVisualChange = SetVisualCallback(vm),
                    sceneGuard = state.sceneGuard,
                    onSceneGuardChange = vm::setSceneGuard,
                    recognition = state.recognition,
                    onRecognitionChange = vm::setRecognition,
                    onStopFloatingEditor = {
                        FloatingEditorService.stop(context)
                        toast(context, "系统悬浮编辑器已关闭")
                    },
                )
            }
        }
    }

    // Each choice clears consenting before calling startWith. If the run asks for consent again,
    // startWith can set the new script without being overwritten afterwards.
    consenting?.let { sc ->
        AlertDialog(
            onDismissRequest = { consenting = null },
            confirmButton = {
                TextButton(onClick = {
                    consenting = null
                    startWith(vm, context, { consenting = it }, sc, ScriptGrant.ALLOW_ONCE)
                }) { Text("允许一次") }
            },
            dismissButton = { TextButton(onClick = { consenting = null }) { Text("取消") } },
            title = { Text("「${sc.name}」包含 JS 代码") },
            text = {
                Column {
                    Text(
                        "该脚本含「运行 JS 代码」动作，可调用设备能力、读写变量。只在你信任脚本来源时允许。",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(10.dp))
                    // Together with the confirm button, the dialog offers four ScriptGrant
                    // choices: allow once, allow always, deny once and deny always. Cancelling or
                    // dismissing only clears consenting and starts nothing.
                    TextButton(onClick = {
                        consenting = null
                        startWith(vm, context, { consenting = it }, sc, ScriptGrant.ALLOW_ALWAYS)
                    }) { Text("始终允许") }
                    TextButton(onClick = {
                        consenting = null
                        startWith(vm, context, { consenting = it }, sc, ScriptGrant.DENY_ONCE)
                    }) { Text("本次拒绝") }
                    TextButton(onClick = {
                        consenting = null
                        startWith(vm, context, { consenting = it }, sc, ScriptGrant.DENY_ALWAYS)
                    }) { Text("始终拒绝") }
                }
            },
        )
    }

    // saveScript and refresh both run whatever the outcome. The toast shows either the generated
    // action count or the error.
    if (showVideoImport) {
        VideoImportDialog(
            onDismiss = { showVideoImport = false },
            onSave = { script ->
                val err = vm.saveScript(script)
                vm.refresh()
                if (err == null) toast(context, "已从视频生成「${script.name}」（${script.actions.size} 个特征动作）")
                else toast(context, err)
            },
        )
    }

    // 历史版本对话框：列出可回滚的历史版本，点击一条即回滚保存（不删历史、修订号续增）
    historyFor?.let { name ->
        val vers = remember(name) { vm.scriptVersions(name) }
        // vers was read once for this name through remember(name). Closing the dialog removes that
        // state, so opening it again reads the versions afresh.
        AlertDialog(
            onDismissRequest = { historyFor = null },
            title = { Text("历史版本 · $name") },
            text = {
                Column {
                    // An empty list shows only the explanation, with no version buttons.
                    if (vers.isEmpty()) Text(
                        "暂无历史版本。每次保存会自动留存上一版（最多最近 8 版），误删动作或自动覆盖后可在这里回滚。",
                        style = MaterialTheme.typography.bodySmall
                    )
                    else {
                        Text(
                            "点击某个版本恢复为当前脚本；不会删除历史，修订号继续递增。",
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.height(6.dp))
                        // Each version is one button. restoreScript returns null on success, and
                        // the dialog closes whether the restore succeeded or failed.
                        vers.forEach { v ->
                            TextButton(onClick = {
                                val err = vm.restoreScript(name, v.revision)
                                if (err == null) toast(context, "已回滚到 r${v.revision} 并保存为新版")
                                else toast(context, err)
                                historyFor = null
                            }) {
                                // For example "r3 · 12 步 · 03-07 14:05".
                                Text("r${v.revision} · ${v.steps} 步 · ${fmtHistoryTime(v.savedAt)}")
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { historyFor = null }) { Text("关闭") } },
        )
    }

    // The dialog is cleared right after deleteScript is called, without waiting for its callback.
    // The result toast arrives through that callback.
    deleting?.let { name ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = { TextButton(onClick = { vm.deleteScript(name) { ok -> toast(context, if (ok) "已删除「$name」" else "删除失败：文件可能已被移除") }; deleting = null }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("取消") } },
            title = { Text("删除脚本") },
            text = { Text("确定删除「$name」？脚本文件会从本机移除，无法撤销。") },
        )
    }
}

/**
 * Short toast for the main screen. The service's own toast helper uses LENGTH_LONG.
 */
private fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

/** 启动 Intent：非 Activity 上下文补 NEW_TASK 标志，启动失败则忽略。 */
internal fun launchSafely(context: Context, intent: Intent) {
    // Only an Activity can start another activity without NEW_TASK. A missing settings screen or
    // any other start failure is swallowed.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(intent) }
}

/** 运行脚本：需授权时交给授权对话框，启动成功则把主界面退到后台。 */
internal fun runScript(model: AppViewModel, context: Context, askConsent: (Script) -> Unit, name: String) {
    // Started shows a toast and moves the task to the back so the target app comes forward. If
    // findActivity finds no Activity, the task stays where it is. NeedConsent hands the script to
    // askConsent, which stores it in consenting.
    when (val a = model.attemptRun(name)) {
        is RunAttempt.Started -> { toast(context, "已启动「${a.name}」"); findActivity(context)?.moveTaskToBack(true) }
        is RunAttempt.NeedConsent -> askConsent(a.script)
        is RunAttempt.Failed -> toast(context, a.message)
    }
}

/** 悬浮编辑：需悬浮窗权限，开启悬浮编辑器后把主界面退到后台。 */
internal fun floatEdit(context: Context, name: String) {
    // Without overlay permission the service is not started and the main screen stays in front.
    if (!Settings.canDrawOverlays(context)) {
        toast(context, "请先授予悬浮窗权限，才能在其他 APP 上编辑")
        return
    }
    // Reached only after the overlay permission check has passed.
    FloatingEditorService.show(context, name, 0)
    toast(context, "悬浮编辑器已开启：切到任意 APP 都能编辑，通知栏可呼出/关闭")
    findActivity(context)?.moveTaskToBack(true) // 把主界面退到后台，便于切到其它 APP 操作。
}

// 授权选择后启动脚本；成功则把主界面退到后台。
private fun startWith(model: AppViewModel, context: Context, askConsent: (Script) -> Unit, script: Script, grant: ScriptGrant) {
    // Mirrors runScript but passes the chosen grant to startAfterConsent. A second NeedConsent
    // reopens the dialog through askConsent.
    when (val a = model.startAfterConsent(script, grant)) {
        is RunAttempt.Started -> { toast(context, "已启动「${a.name}」"); findActivity(context)?.moveTaskToBack(true) }
        is RunAttempt.NeedConsent -> askConsent(a.script)
        is RunAttempt.Failed -> toast(context, a.message)
    }
}

internal fun fmtHistoryTime(ms: Long): String = runCatching {
    // A new formatter is made per call since SimpleDateFormat is not thread-safe. The year is
    // omitted, for example "03-07 14:05". Any failure yields "--".
    val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    sdf.format(Date(ms))
}.getOrDefault("--")

/**
 * LocalContext may be a wrapper around the Activity, so base contexts are unwrapped until an
 * Activity or a non-wrapper is reached. null means none was found.
 */
private fun findActivity(context: Context): Activity? {
    var ctx = context
    // An Activity is itself a ContextWrapper, so the loop tests for an Activity before unwrapping
    // further.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
