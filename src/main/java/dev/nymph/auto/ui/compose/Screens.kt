/*
 * Stateless Compose screens for the script list, recording and settings, plus a crash banner, all
 * driven by an `AppUiState` and reporting every user action through callback parameters. Apart
 * from scroll state, they keep nothing of their own, so a toggle or text edit only takes effect
 * once the caller feeds the new value back in. `ScriptsScreen` filters the scripts by the query,
 * then picks one of three bodies: a guide for an empty library, a no-match message, or a lazy list
 * of rows built by `ScriptItemContent`. The record and settings screens share the private
 * `Section`, `StatusRow` and `SwitchRow` helpers, and `StatusRow` colors its value through
 * `toneColor`.
 */
package dev.nymph.auto.ui.compose

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.nymph.auto.core.runner.PollMode
import dev.nymph.auto.core.runner.RecognitionTuning
import dev.nymph.auto.core.visual.VisualConfig

/** 脚本页：搜索、运行条、新建 / 视频导入、脚本卡片列表（空时引导导入）。 */
@Composable
fun ScriptsScreen(
    state: AppUiState,
    onQueryChange: (String) -> Unit,
    onRun: (String) -> Unit,
    onEdit: (String) -> Unit,
    onFloatEdit: (String) -> Unit,
    onHistory: (String) -> Unit,
    onShare: (String) -> Unit,
    onDelete: (String) -> Unit,
    onNew: () -> Unit,
    onImport: () -> Unit,
    onImportVideo: () -> Unit,
    onStop: () -> Unit,
) {
    // 按脚本名或目标应用包名过滤，不分大小写。
    val q = state.query.trim()
    // Trimming makes a query of only spaces count as empty and show every script, while the field
    // below still shows the raw text. Example: query " mail " becomes "mail" and matches a script
    // whose package contains "Mail".
    val shown = if (q.isEmpty()) state.scripts else state.scripts.filter { s ->
        s.name.contains(q, ignoreCase = true) || s.packages.any { it.contains(q, ignoreCase = true) }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // The trailing icon tests the raw `state.query`, so a spaces-only query still shows the
        // clear button; clearing goes through `onQueryChange("")` and does not touch state
        // directly.
        OutlinedTextField(
            value = state.query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            leadingIcon = ScreenSlots.searchIcon,
            placeholder = ScreenSlots.searchPlaceholder,
            trailingIcon = if (state.query.isEmpty()) null else {
                { IconButton(onClick = { onQueryChange("") }, content = ScreenSlots.clearIcon) }
            },
        )
        // The run bar appears only while `state.running` is true, and Stop is its single action.
        if (state.running) {
            Spacer(Modifier.height(8.dp))
            Surface(color = MaterialTheme.colorScheme.primaryContainer, shape = MaterialTheme.shapes.medium) {
                Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("正在运行：${state.runningName}", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = onStop, content = ScreenSlots.stopLabel)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onNew, content = ScreenSlots.newScriptLabel)
            OutlinedButton(onClick = onImportVideo, content = ScreenSlots.videoImportLabel)
        }
        Spacer(Modifier.height(8.dp))
        // Branch order matters. The first branch checks the whole library, not the filtered list,
        // and waits for loading to end. While loading with no scripts, control falls to the `else`
        // branch and renders an empty `LazyColumn`.
        when {
            state.scripts.isEmpty() && !state.loading -> Column(
                Modifier.fillMaxWidth().padding(top = 48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("还没有脚本", style = MaterialTheme.typography.titleMedium)
                Text(
                    "导入脚本文件，或新建 / 录制一个",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                Surface(
                    onClick = onImport,
                    shape = MaterialTheme.shapes.extraLarge,
                    color = MaterialTheme.colorScheme.primary,
                    content = ScreenSlots.importScriptLabel,
                )
            }
            // Reached only when the library has scripts but none match, and it echoes the trimmed
            // query `q`.
            shown.isEmpty() && q.isNotEmpty() -> Text(
                "没有匹配「$q」的脚本",
                Modifier.padding(top = 24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> LazyColumn(
                contentPadding = PaddingValues(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by each `ScriptUi`'s name through the cast in the key lambda, and
                // `LazyColumn` requires keys to be unique. Names within `shown` must therefore be
                // distinct.
                val content = ScriptItemContent(shown, onRun, onEdit, onFloatEdit, onHistory, onShare, onDelete)
                items(
                    count = shown.size,
                    key = ScriptItemKey({ (it as ScriptUi).name }, shown),
                    contentType = ScriptItemContentType(ScriptItemNoContentType, shown),
                ) { index -> content(this, index) }
            }
        }
    }
}

/** 脚本卡片：名称、步数与保存时间、依赖行、目标应用、截图 / AI 标记，以及各操作。 */
@Composable
fun ScriptCard(
    item: ScriptUi,
    onRun: () -> Unit,
    onEdit: () -> Unit,
    onFloatEdit: () -> Unit,
    onHistory: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(start = 14.dp, end = 6.dp, top = 12.dp, bottom = 6.dp)) {
            Text(item.name, style = MaterialTheme.typography.titleMedium)
            // `listOfNotNull` drops flags whose condition is false. With `needsScreenshot` true
            // and `needsAi` false, this yields only "需截图".
            val flags = listOfNotNull("需截图".takeIf { item.needsScreenshot }, "需 AI".takeIf { item.needsAi })
            // Example: 5 steps with that flag joins to "5 步 · <saved time> · 需截图", with the time
            // coming from `fmtHistoryTime`.
            Text(
                (listOf("${item.steps} 步", fmtHistoryTime(item.savedAt)) + flags).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The dependency and target-app lines are skipped when empty, so card height varies
            // from script to script.
            if (item.depsLine.isNotEmpty()) Text(item.depsLine, style = MonoStyle, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (item.packages.isNotEmpty()) Text(
                "目标应用：" + item.packages.joinToString(", "),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // The weighted `Spacer` pushes the four icon buttons to the right edge. Each icon
            // carries a description, since these buttons have no visible text.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = onRun) { Text("运行") }
                TextButton(onClick = onEdit) { Text("编辑") }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onFloatEdit, Modifier.size(40.dp)) { Icon(Icons.AutoMirrored.Filled.OpenInNew, "悬浮编辑") }
                IconButton(onClick = onHistory, Modifier.size(40.dp)) { Icon(Icons.Filled.History, "历史版本") }
                IconButton(onClick = onShare, Modifier.size(40.dp)) { Icon(Icons.Filled.Share, "分享") }
                IconButton(onClick = onDelete, Modifier.size(40.dp)) { Icon(Icons.Filled.Delete, "删除") }
            }
        }
    }
}

/** 录制页：权限状态、开始录制；录制中显示进度与「停止并保存」。 */
@Composable
fun RecordScreen(
    state: AppUiState,
    onStartRecord: () -> Unit,
    onStopRecord: () -> Unit,
    onOpenAccessibility: () -> Unit,
    onOpenOverlay: () -> Unit,
) {
    // Padding is applied after `verticalScroll`, so it sits inside the scrolled content and
    // scrolls with it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("录制操作", style = MaterialTheme.typography.headlineSmall)
        Text(
            "开始后照常操作其他 APP，点击、滑动、输入会被记下；停止后自动整理成脚本保存。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))
        // A missing accessibility service shows as `BAD`, a missing overlay only as `WARN`. Either
        // way `StatusRow` shows its button until the state reads as granted.
        StatusRow("无障碍服务", if (state.a11yOn) "已开启" else "未开启", if (state.a11yOn) Tone.OK else Tone.BAD, "去开启", onOpenAccessibility)
        StatusRow("悬浮窗权限", if (state.overlayOn) "已授予" else "未授予", if (state.overlayOn) Tone.OK else Tone.WARN, "去授予", onOpenOverlay)
        Spacer(Modifier.height(16.dp))
        // The counters and seconds come straight from state, so this line only updates when the
        // caller pushes new values.
        if (state.recording) {
            Text("录制中「${state.recordName}」：${state.recordCount} 个动作 · ${state.recordSeconds} 秒", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            Surface(
                onClick = onStopRecord,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.error,
                content = ScreenSlots.stopAndSaveLabel,
            )
        } else {
            Button(onClick = onStartRecord, modifier = Modifier.fillMaxWidth()) { Text("开始录制") }
            // `recordName` is still shown after recording stops, so a non-empty name here labels
            // the last recording.
            if (state.recordName.isNotEmpty()) Text(
                "上次录制：${state.recordName}",
                Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** 设置页：权限状态与入口、识别与可视化开关、日志、悬浮编辑器、版本信息。 */
@Composable
fun SettingsScreen(
    state: AppUiState,
    onOpenAccessibility: () -> Unit,
    onOpenOverlay: () -> Unit,
    onRequestNotifications: () -> Unit,
    onOpenLog: () -> Unit,
    onExportBundle: () -> Unit,
    onClearLogs: () -> Unit,
    onRecheck: () -> Unit,
    onVerboseChange: (Boolean) -> Unit,
    onVisualChange: (VisualConfig) -> Unit,
    sceneGuard: Boolean,
    onSceneGuardChange: (Boolean) -> Unit,
    recognition: RecognitionTuning,
    onRecognitionChange: (RecognitionTuning) -> Unit,
    onStopFloatingEditor: () -> Unit,
) {
    // The context is needed only for the battery row, which launches its intent here instead of
    // through a callback.
    val context = LocalContext.current
    val v = state.visual
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Section("权限")
        StatusRow("无障碍服务", if (state.a11yOn) "已开启" else "未开启", if (state.a11yOn) Tone.OK else Tone.BAD, "去开启", onOpenAccessibility)
        StatusRow("悬浮窗权限", if (state.overlayOn) "已授予" else "未授予", if (state.overlayOn) Tone.OK else Tone.WARN, "去授予", onOpenOverlay)
        StatusRow("通知权限", if (state.notifyOn) "已授予" else "未授予", if (state.notifyOn) Tone.OK else Tone.WARN, "去授予", onRequestNotifications)
        StatusRow("电池优化", if (state.batteryFree) "已忽略" else "受限制", if (state.batteryFree) Tone.OK else Tone.WARN, "去设置") {
            launchSafely(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
        // Rechecking goes through the callback. The rows above change only when the caller
        // supplies a refreshed state.
        TextButton(onClick = onRecheck) { Text("重新检测") }

        Section("识别")
        // Scene guard and recognition tuning come in as separate parameters rather than from
        // `state`, and their switches stay where they are until the caller passes the new values
        // back.
        SwitchRow("场景校验（画面不符时不点击）", sceneGuard, onSceneGuardChange)
        // Each recognition switch hands back a full copy of `RecognitionTuning` with one field
        // changed, leaving the other fields as they were.
        SwitchRow("运动预测", recognition.motionPrediction) { onRecognitionChange(recognition.copy(motionPrediction = it)) }
        SwitchRow("只在目标附近识别", recognition.narrowRoi) { onRecognitionChange(recognition.copy(narrowRoi = it)) }
        Text("识别间隔", style = MaterialTheme.typography.bodyMedium)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // `CUSTOM` has no chip. Each label builds a default `RecognitionTuning` for that mode
            // and reads its `intervalMs`, so labels show per-mode defaults, not current values. If
            // the current mode is `CUSTOM`, no chip is selected.
            PollMode.entries.filter { it != PollMode.CUSTOM }.forEach { m ->
                FilterChip(
                    selected = recognition.pollMode == m,
                    onClick = { onRecognitionChange(recognition.copy(pollMode = m)) },
                    label = { Text("${RecognitionTuning(pollMode = m).intervalMs}ms") },
                )
            }
        }

        Section("动作可视化")
        // Every visual switch is independent: turning `enabled` off does not disable the others,
        // and each change emits a copy of `VisualConfig` with one field replaced.
        SwitchRow("显示动作轨迹", v.enabled) { onVisualChange(v.copy(enabled = it)) }
        SwitchRow("点击波纹", v.tapEnabled) { onVisualChange(v.copy(tapEnabled = it)) }
        SwitchRow("滑动轨迹", v.trailEnabled) { onVisualChange(v.copy(trailEnabled = it)) }
        SwitchRow("步骤角标", v.stepBadgeEnabled) { onVisualChange(v.copy(stepBadgeEnabled = it)) }
        SwitchRow("动作预告", v.previewEnabled) { onVisualChange(v.copy(previewEnabled = it)) }
        SwitchRow("克制模式", v.restrained) { onVisualChange(v.copy(restrained = it)) }

        Section("日志")
        // Verbose logging is read from `state` and its change is passed straight through to the
        // callback.
        SwitchRow("详细日志", state.verbose, onVerboseChange)
        Row {
            TextButton(onClick = onOpenLog) { Text("查看日志") }
            TextButton(onClick = onExportBundle) { Text("导出调试包") }
            TextButton(onClick = onClearLogs) { Text("清空日志") }
        }

        Section("悬浮编辑器")
        TextButton(onClick = onStopFloatingEditor) { Text("关闭系统悬浮编辑器") }

        Spacer(Modifier.height(16.dp))
        // The monospace style keeps the version, SDK and ABI line visually apart from the prose
        // above.
        Text(
            "版本 ${state.versionName} · SDK ${state.sdk} · ${state.abi}",
            style = MonoStyle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** 崩溃横幅：上次发生过崩溃时置顶提示，可查看日志或忽略。 */
@Composable
fun CrashBanner(onOpenLog: () -> Unit, onDismiss: () -> Unit) {
    // The banner has no visibility check of its own, so the caller decides when it appears and
    // what dismissing means.
    Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "上次运行发生了崩溃，日志里有详情",
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onOpenLog, content = ScreenSlots.viewLabel)
            TextButton(onClick = onDismiss, content = ScreenSlots.ignoreLabel)
        }
    }
}

/**
 * The leading spacer separates each section from the one above, and the divider sits under the
 * title.
 */
@Composable
private fun Section(title: String) {
    Spacer(Modifier.height(14.dp))
    Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
}

/** 状态行：名称、按 [Tone] 着色的状态、可选的入口按钮。 */
@Composable
private fun StatusRow(label: String, value: String, tone: Tone, action: String, onAction: () -> Unit) {
    // The weighted label takes the spare width, so the value and button stay right-aligned
    // whatever the label length.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, color = toneColor(tone), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.width(6.dp))
        // 已就绪的项不再显示入口。
        if (tone != Tone.OK) TextButton(onClick = onAction) { Text(action) }
    }
}

/**
 * Example: with `checked` false, tapping anywhere on the row calls `onChange(true)`; the switch
 * only redraws once the caller passes `checked` true.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // 整行可点，开关本身不另收点击。
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // A null `onCheckedChange` keeps the `Switch` from handling taps itself, so the row's
        // toggle is the only input.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * This is composable because it reads `MaterialTheme`. The `when` has no `else` branch, so a new
 * `Tone` value needs a case here before it compiles.
 */
@Composable
private fun toneColor(tone: Tone): Color = when (tone) {
    Tone.OK -> MaterialTheme.colorScheme.primary
    Tone.WARN -> MaterialTheme.colorScheme.tertiary
    Tone.BAD -> MaterialTheme.colorScheme.error
    Tone.NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant
}
