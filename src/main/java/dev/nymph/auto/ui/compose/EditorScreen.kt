/*
 * Compose screen that edits a Script in two views: a step view with name, loop count and action
 * list, and a JSON source view read and written through ScriptCodec. The editable script is split
 * across remembered state: the action list, the name, and scriptBase, which holds every other
 * field. buildScript joins them into one Script for saving, encoding, target counting and undo
 * snapshots. Each change calls pushUndo first, which snapshots the joined script and clears redo,
 * and restoreScript splits a snapshot back into the state. The action dialog keeps fields as text,
 * fills points and regions from CoordinatePicker, and builds the Action through ActionEditGuard.
 */
package dev.nymph.auto.ui.compose

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.nymph.auto.core.editor.ActionEditGuard
import dev.nymph.auto.core.editor.RoiApplier
import dev.nymph.auto.core.importer.ScriptCodec
import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.LoopPolicy
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.vision.PickerGeometry
import dev.nymph.auto.ui.CoordinatePicker
import dev.nymph.auto.ui.NodeSnapProvider
import dev.nymph.auto.ui.PickerMode
import dev.nymph.auto.ui.PickerRegion
import dev.nymph.auto.ui.PickerResult
import java.util.ArrayList

// Script editor: either the step view (name, loop setting, action list) or the
// source view, where the whole script is edited as JSON.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(
    initial: Script,
    viewModel: AppViewModel,
    onBack: () -> Unit,
    onSave: (Script) -> Unit,
    onFloatEdit: (String) -> Unit = {}
) {
    // System back leaves the editor from the step view; the source view registers its own below.
    BackHandler { onBack() }
    // Read once here and passed to buildScript, which needs it for the screen size used as the
    // default reference resolution.
    val context = LocalContext.current
    val name = remember { mutableStateOf(initial.name) }
    // The live action list. It is the only source of actions for buildScript; any actions still
    // held in scriptBase are ignored.
    val actions = remember { mutableStateListOf<Action>().apply { addAll(initial.actions) } }
    // -1: no action being edited, -2: a new action is being added
    val editingIndex = remember { mutableIntStateOf(-1) }
    // Draft action for the edit dialog. Whenever it is non-null the dialog at the end of the
    // screen is composed.
    val editingAction = remember { mutableStateOf<Action?>(null) }
    // When true, the function returns early with the source layout, so neither the step view nor
    // the edit dialog is composed.
    val sourceMode = remember { mutableStateOf(false) }
    // Encoded once at first composition; the "源码" button re-encodes the current script before
    // switching, so edits made in the step view show up.
    val sourceText = remember { mutableStateOf(ScriptCodec.encode(initial)) }
    val sourceError = remember { mutableStateOf<String?>(null) }
    val showLoopDialog = remember { mutableStateOf(false) }
    val loopText = remember {
        // A repeat count of 0 is shown as "无限". The same text is rebuilt each time the loop dialog
        // opens, so text typed and then cancelled is discarded.
        mutableStateOf(if (initial.repeatCount == 0) "无限" else initial.repeatCount.toString())
    }
    val loopError = remember { mutableStateOf<String?>(null) }
    // Holds every script field except the actions. After any restoreScript or applied source edit
    // its action list is empty; only the first value still carries the initial actions, and
    // buildScript overrides them anyway.
    val scriptBase = remember { mutableStateOf(initial) }
    // Plain ArrayLists are not observable by Compose, so every push, undo and redo also bumps
    // historyVer; reading historyVer makes the toolbar recompose when the stacks change.
    val undoStack = remember { ArrayList<Script>() }
    val redoStack = remember { ArrayList<Script>() }
    // Only ever incremented, so it stays at or above zero; it exists to be read, not compared.
    val historyVer = remember { mutableIntStateOf(0) }

    // The source view replaces the whole step layout until it is left by back, the arrow, or a
    // successful apply.
    if (sourceMode.value) {
        // Like the app bar arrow, system back returns to the step view.
        BackHandler { sourceMode.value = false }
        // Layout: app bar with the apply button, a hint line, an optional error line, then a
        // full-size text field.
        Column(modifier = Modifier.fillMaxSize()) {
            TopAppBar(
                title = { Text(text = "源码编辑") },
                navigationIcon = {
                    IconButton(onClick = { sourceMode.value = false }) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    TextButton(onClick = {
                        applySourceJson(
                            actions, name, scriptBase, sourceError, undoStack, redoStack, context,
                            historyVer, sourceMode, sourceText
                        )
                    }) { Text(text = "应用") }
                }
            )
            Text(
                text = "支持全部 30 种动作、图片/文字/颜色/节点/AI 目标、条件、变量、JS、子脚本。改完点「应用」回到步骤视图；解析失败会在此提示，绝不写坏脚本。",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // Set both by the per-keystroke check and by a failed apply; cleared on a successful
            // decode or apply.
            if (sourceError.value != null) {
                Text(
                    text = "⚠ ${sourceError.value}",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The text is kept even when invalid. Each keystroke is decoded only to show or clear
            // the error; the script changes only through applySourceJson.
            OutlinedTextField(
                value = sourceText.value,
                onValueChange = {
                    sourceText.value = it
                    sourceError.value = if (ScriptCodec.decode(it) == null) "JSON 语法错误" else null
                },
                modifier = Modifier.fillMaxSize().padding(12.dp),
                label = { Text(text = "脚本 JSON") }
            )
        }
        // Stops here so the step view and the action dialog below are not composed on top of the
        // source editor.
        return
    }

    // Step view: toolbar, name field, loop summary, add button, then the action list taking the
    // remaining height.
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(text = "编辑脚本") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            },
            actions = {
                EditorTopBarActions(
                    undoStack, redoStack, context, onFloatEdit, onSave, actions,
                    name, scriptBase, historyVer, sourceText, sourceMode
                )
            }
        )
        // Name edits write straight to the state and do not push undo; buildScript replaces a
        // blank name only when the script is built.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            label = { Text(text = "脚本名称") },
            singleLine = true
        )
        // Tapping reloads the dialog text from scriptBase and clears any previous error before
        // showing the dialog.
        Surface(
            onClick = {
                loopText.value = if (scriptBase.value.repeatCount == 0) "无限"
                else scriptBase.value.repeatCount.toString()
                loopError.value = null
                showLoopDialog.value = true
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.secondaryContainer
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // LoopPolicy.label renders the stored count; the count lives in scriptBase, not in
                // a separate state.
                Text(
                    text = "循环：" + LoopPolicy.label(scriptBase.value.repeatCount),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = "点此修改 ›",
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The dialog only changes the script on a successful parse; dismissing or cancelling
        // leaves repeatCount as it was.
        if (showLoopDialog.value) {
            AlertDialog(
                onDismissRequest = { showLoopDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        val count = LoopPolicy.parse(loopText.value)
                        if (count == null) {
                            // Invalid input keeps the dialog open with the error shown under the
                            // field and nothing pushed to undo.
                            loopError.value = "请输入正整数，或填「无限」/「0」表示无限循环"
                        } else {
                            // Undo is pushed before the copy, so the snapshot holds the old repeat
                            // count and one undo restores it.
                            pushUndo(undoStack, redoStack, context, actions, scriptBase, name, historyVer)
                            scriptBase.value = scriptBase.value.copy(repeatCount = count)
                            showLoopDialog.value = false
                        }
                    }) { Text(text = "确定") }
                },
                dismissButton = {
                    TextButton(onClick = { showLoopDialog.value = false }) { Text(text = "取消") }
                },
                title = { Text(text = "循环次数") },
                text = {
                    Column {
                        Text(
                            text = "\u6e38\u620f / \u81ea\u7ed8\u754c\u9762\u91cc\u7684\u300c\u626b\u8361 \u2192 \u7ed3\u7b97 \u2192 \u9886\u53d6 \u2192 \u518d\u626b\u8361\u300d\u8fd9\u7c7b\u91cd\u590d\u64cd\u4f5c\uff0c\u63a8\u8350\u7528\u300c\u89c6\u9891\u5bfc\u5165\u300d\u751f\u6210\u811a\u672c\uff1a\u9ed8\u8ba4\u6bcf\u4e2a\u52a8\u4f5c\u4f1a\u7b49\u5230\u5bf9\u5e94\u753b\u9762\u51fa\u73b0\u518d\u70b9\uff0c\u4e0d\u731c\u52a8\u753b\u65f6\u957f\u3002\u624b\u52a8\u5efa\u7684\u627e\u56fe\u52a8\u4f5c\u9ed8\u8ba4\u53ea\u6709 2 \u79d2\u91cd\u8bd5\u7a97\u53e3\uff0c\u6709\u5341\u79d2\u7ea7\u8f6c\u573a\u52a8\u753b\u65f6\u8bf7\u5728\u89c6\u9891\u5bfc\u5165\u91cc\u52fe\u9009\u89e6\u70b9\u751f\u6210\u3002",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        // Typing clears the error at once, so it is only shown for the text that
                        // failed the last confirm.
                        OutlinedTextField(
                            value = loopText.value,
                            onValueChange = {
                                loopText.value = it
                                loopError.value = null
                            },
                            label = { Text(text = "循环次数") },
                            isError = loopError.value != null,
                            singleLine = true
                        )
                        if (loopError.value != null) {
                            Text(
                                text = loopError.value!!,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // Preset chips only fill the text; the value is still checked by
                        // LoopPolicy.parse when confirming.
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            FilterChip(
                                selected = false,
                                onClick = {
                                    loopText.value = "1"
                                    loopError.value = null
                                },
                                label = { Text(text = "1") }
                            )
                            FilterChip(
                                selected = false,
                                onClick = {
                                    loopText.value = "10"
                                    loopError.value = null
                                },
                                label = { Text(text = "10") }
                            )
                            FilterChip(
                                selected = false,
                                onClick = {
                                    loopText.value = "无限"
                                    loopError.value = null
                                },
                                label = { Text(text = "无限") }
                            )
                        }
                    }
                }
            )
        }
        // Opening the add dialog pushes an undo entry and starts from a default Action with index
        // -2, so saving appends it.
        Surface(
            onClick = {
                pushUndo(undoStack, redoStack, context, actions, scriptBase, name, historyVer)
                editingAction.value = Action()
                editingIndex.intValue = -2
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
            Text(text = "＋ 添加动作", modifier = Modifier.padding(14.dp))
        }
        // Shown above the list only while the action list is empty.
        if (actions.isEmpty()) {
            Text(
                text = "\u811a\u672c\u4e3a\u7a7a\uff0c\u5148\u6dfb\u52a0\u4e00\u4e2a\u52a8\u4f5c\u3002\n\n\u62fe\u53d6\u5750\u6807\uff1a\u70b9\u300c\u5c4f\u5e55\u62fe\u53d6\u300d\u2192 \u62d6\u52a8\u624b\u67c4\u5230\u76ee\u6807\u4f4d\u7f6e \u2192 \u786e\u8ba4\uff1b\u624b\u67c4\u4e4b\u5916\u7684\u533a\u57df\u4ecd\u53ef\u6b63\u5e38\u64cd\u4f5c\u5176\u4ed6 APP\u3002\n\u590d\u6742\u52a8\u4f5c\u8bf7\u5207\u5230\u300c\u6e90\u7801\u300d\u89c6\u56fe\u7f16\u8f91\u3002",
                modifier = Modifier.padding(20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // weight(1f) lets the list take whatever height is left below the fixed controls, so it
        // scrolls instead of pushing them off.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Items are keyed by position; each row gets the shared state so it can open the
            // dialog or change the list itself.
            itemsIndexed(actions) { index, action ->
                ActionListItem(
                    index, action, actions, undoStack, context, redoStack,
                    editingAction, editingIndex, scriptBase, name, historyVer
                )
            }
        }
    }

    // Runs after the main column so the dialog overlays it; the target count is recomputed from
    // the freshly built script on each recomposition.
    editingAction.value?.let { action ->
        val targets = RoiApplier.countTargets(buildScript(context, actions, scriptBase, name))
        // Lambdas, in order: apply a framed region to the whole script, dismiss, and save the
        // edited action.
        ActionEditDialog(
            action,
            targets,
            { region ->
                applyRoiToScript(context, actions, scriptBase, name, undoStack, redoStack, historyVer, region)
            },
            {
                // Clearing both the draft and the index removes the dialog and leaves no pending
                // add or replace.
                editingAction.value = null
                editingIndex.intValue = -1
            },
            { edited ->
                applyActionEdit(
                    actions, undoStack, redoStack, context, scriptBase, name,
                    historyVer, editingIndex, editingAction, edited
                )
            }
        )
    }
}

/**
 * Joins the split editor state into one Script. Example: refWidth 0 on a 1080-pixel-wide screen
 * gives refWidth 1080, while a stored 720 stays 720; the action list is copied, so later edits do
 * not change the result.
 */
private fun buildScript(
    context: Context,
    actions: SnapshotStateList<Action>,
    currentScript: MutableState<Script>,
    name: MutableState<String>,
): Script {
    // Both sizes are read on every call, even when the stored reference size is already set.
    val wPx = context.realWidthPx()
    val hPx = context.realHeightPx()
    // Blank or whitespace-only names are replaced by a fixed default, so a saved script never has
    // a blank name.
    val normN = name.value.ifBlank { "未命名脚本" }
    return currentScript.value.copy(
        name = normN,
        refWidth = if (currentScript.value.refWidth > 0) currentScript.value.refWidth else wPx,
        refHeight = if (currentScript.value.refHeight > 0) currentScript.value.refHeight else hPx,
        actions = actions.toList(),
    )
}

/**
 * Inverse of buildScript: the actions go back into the observable list and scriptBase keeps the
 * rest with an empty action list, keeping a single copy of the actions.
 */
private fun restoreScript(
    actions: SnapshotStateList<Action>,
    name: MutableState<String>,
    currentScript: MutableState<Script>,
    script: Script,
) {
    // Clear then addAll replaces the contents in place, so the list object that rows and lambdas
    // captured stays the same.
    actions.clear()
    actions.addAll(script.actions)
    name.value = script.name
    currentScript.value = script.copy(actions = emptyList())
}

/**
 * Must be called before a change is made: the snapshot is the state as it was, which is what undo
 * restores.
 */
internal fun pushUndo(
    undoStack: ArrayList<Script>,
    redoStack: ArrayList<Script>,
    context: Context,
    actions: SnapshotStateList<Action>,
    currentScript: MutableState<Script>,
    name: MutableState<String>,
    historyVersion: MutableIntState,
) {
    undoStack.add(buildScript(context, actions, currentScript, name))
    // Caps history at 60 entries; the 61st push drops the oldest snapshot at index 0.
    if (undoStack.size > 60) undoStack.removeAt(0)
    // Any new edit discards the redo branch, so redo only walks back over undos made since the
    // last edit.
    redoStack.clear()
    historyVersion.intValue++
}

/**
 * Moves one step back: the current state goes onto redo and the newest undo snapshot is restored.
 */
internal fun performUndo(
    undoStack: ArrayList<Script>,
    redoStack: ArrayList<Script>,
    context: Context,
    actions: SnapshotStateList<Action>,
    currentScript: MutableState<Script>,
    name: MutableState<String>,
    historyVersion: MutableIntState,
) {
    // With no history nothing changes and historyVer is not bumped.
    if (undoStack.isEmpty()) return
    redoStack.add(buildScript(context, actions, currentScript, name))
    val s = undoStack.removeAt(undoStack.size - 1)
    restoreScript(actions, name, currentScript, s)
    historyVersion.intValue++
}

/**
 * Mirror of performUndo: the current state goes onto undo and the newest redo snapshot is
 * restored; the undo cap is not applied here.
 */
internal fun performRedo(
    undoStack: ArrayList<Script>,
    redoStack: ArrayList<Script>,
    context: Context,
    actions: SnapshotStateList<Action>,
    currentScript: MutableState<Script>,
    name: MutableState<String>,
    historyVersion: MutableIntState,
) {
    // An empty redo stack makes this a no-op, leaving historyVer unchanged.
    if (redoStack.isEmpty()) return
    undoStack.add(buildScript(context, actions, currentScript, name))
    val s = redoStack.removeAt(redoStack.size - 1)
    restoreScript(actions, name, currentScript, s)
    historyVersion.intValue++
}

/**
 * Returns how many targets RoiApplier changed. With 0 the script and history stay untouched;
 * otherwise one undo entry is recorded for the whole batch.
 */
private fun applyRoiToScript(
    context: Context,
    actions: SnapshotStateList<Action>,
    currentScript: MutableState<Script>,
    name: MutableState<String>,
    undoStack: ArrayList<Script>,
    redoStack: ArrayList<Script>,
    historyVersion: MutableIntState,
    roi: Region,
): Int {
    val cur = buildScript(context, actions, currentScript, name)
    // RoiApplier.apply works on a joined copy, so the editor state only changes if the result is
    // restored below.
    val (adjusted, touched) = RoiApplier.apply(cur, roi)
    if (touched <= 0) return 0
    // Nothing has changed since cur was built, so the undo snapshot equals cur, the pre-ROI
    // script.
    pushUndo(undoStack, redoStack, context, actions, currentScript, name, historyVersion)
    restoreScript(actions, name, currentScript, adjusted)
    return touched
}

/**
 * Commits the source text: on a good decode the whole editor state is replaced and recorded as one
 * undo step; on failure nothing changes.
 */
private fun applySourceJson(
    actions: SnapshotStateList<Action>,
    name: MutableState<String>,
    currentScript: MutableState<Script>,
    sourceError: MutableState<String?>,
    undoStack: ArrayList<Script>,
    redoStack: ArrayList<Script>,
    context: Context,
    historyVersion: MutableIntState,
    sourceMode: MutableState<Boolean>,
    sourceText: MutableState<String>,
) {
    // Decodes the text as it stands now, not the last valid keystroke, so the error check and the
    // apply always see the same text.
    val s = ScriptCodec.decode(sourceText.value)
    // A failed decode changes nothing and leaves the source view open with the error shown.
    if (s == null) {
        sourceError.value = "JSON 无法解析或字段类型不匹配，未应用"
        return
    }
    // Pushed only after a successful decode, so failed applies leave the undo history untouched.
    pushUndo(undoStack, redoStack, context, actions, currentScript, name, historyVersion)
    actions.clear()
    actions.addAll(s.actions)
    name.value = s.name
    // Same split as restoreScript: the actions go to the list and scriptBase keeps the other
    // fields with no actions.
    currentScript.value = s.copy(actions = emptyList())
    sourceError.value = null
    // The source view closes only on success; the error is cleared first so it is not shown on the
    // next visit.
    sourceMode.value = false
}

/**
 * Toolbar of the step view: undo, redo, source, float and save. Every button that leaves the step
 * view builds the script afresh, so it includes unsaved edits.
 */
@Composable
private fun RowScope.EditorTopBarActions(
    undoStack: ArrayList<Script>,
    redoStack: ArrayList<Script>,
    context: Context,
    onFloatEdit: (String) -> Unit,
    onSave: (Script) -> Unit,
    actions: SnapshotStateList<Action>,
    name: MutableState<String>,
    currentScript: MutableState<Script>,
    historyVersion: MutableIntState,
    sourceText: MutableState<String>,
    sourceMode: MutableState<Boolean>,
):     Unit {
    // The remember keys hold only the stacks and context; the other captured states are remembered
    // by EditorScreen and keep the same identity, so the cached callback stays valid.
    TextButton(
        onClick = remember(undoStack, redoStack, context) {
            UndoCallback(undoStack, redoStack, context, actions, currentScript, name, historyVersion)
        },
        enabled = historyVersion.intValue >= 0 && undoStack.isNotEmpty(),
        contentPadding = PaddingValues(horizontal = 4.dp),

        ) { Text("撤销", maxLines = 1) }
    // Same pattern as undo, with the stacks swapped in both the keys and the arguments.
    TextButton(
        onClick = remember(redoStack, undoStack, context) {
            RedoCallback(redoStack, undoStack, context, actions, currentScript, name, historyVersion)
        },
        enabled = historyVersion.intValue >= 0 && redoStack.isNotEmpty(),
        contentPadding = PaddingValues(horizontal = 4.dp),

    ) { Text("重做", maxLines = 1) }
    TextButton(
        onClick = remember(context) {
            {
                // Re-encodes the current joined script, overwriting any text left from an earlier
                // visit, including invalid text.
                sourceText.value = ScriptCodec.encode(buildScript(context, actions, currentScript, name))
                sourceMode.value = true
            }
        },
        contentPadding = PaddingValues(horizontal = 4.dp),

    ) { Text("源码", maxLines = 1) }
    TextButton(
        onClick = remember(context, onSave, onFloatEdit) {
            {
                // The script is built once so the saved script and the reported name always
                // match.
                val s = buildScript(context, actions, currentScript, name)
                // Saves first, then hands the normalized name to onFloatEdit, so a blank name
                // reaches it already replaced by the default.
                onSave(s)
                onFloatEdit(s.name)
            }
        },
        contentPadding = PaddingValues(horizontal = 4.dp),

    ) { Text("悬浮", maxLines = 1) }
    TextButton(
        onClick = remember(onSave, context) {
            {
                // Builds and saves the current state; the screen stays open and the history is
                // kept.
                onSave(buildScript(context, actions, currentScript, name))
            }
        },
        contentPadding = PaddingValues(horizontal = 4.dp),

    ) { Text("保存", maxLines = 1) }
}

/**
 * Commits the dialog result. It always pushes undo and closes the dialog; -2 appends, a valid
 * index replaces, and any other index changes no action but still leaves an undo entry.
 */
private fun applyActionEdit(
    actions: SnapshotStateList<Action>,
    undoStack: ArrayList<Script>,
    redoStack: ArrayList<Script>,
    context: Context,
    currentScript: MutableState<Script>,
    name: MutableState<String>,
    historyVersion: MutableIntState,
    selectedIndex: MutableIntState,
    selectedAction: MutableState<Action?>,
    next: Action,
) {
    pushUndo(undoStack, redoStack, context, actions, currentScript, name, historyVersion)
    // -2 appends a new action, a non-negative index replaces that action
    when {
        selectedIndex.intValue == -2 -> actions.add(next)
        // The index must be within the list; List.set throws for an out-of-range position.
        selectedIndex.intValue >= 0 -> actions[selectedIndex.intValue] = next
    }
    // Clearing the draft removes the dialog from composition, which also disposes its lifecycle
    // observer.
    selectedAction.value = null
    selectedIndex.intValue = -1
}

// Edit dialog of one action: kind, start point (typed or picked on screen), swipe end point and
// duration, hold time, times, wait and description, and a framed region that can also go to every
// find target of the script. Types outside the simple edit keep their fields and only take a region.
@Composable
private fun ActionEditDialog(
    action: Action,
    targetCount: Int,
    onApplyRegion: (Region) -> Int,
    onDismiss: () -> Unit,
    onSave: (Action) -> Unit,
) {
    // Context is passed to CoordinatePicker.show; the lifecycle owner is the key of the resume
    // observer.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Computed once per dialog instance; the text states below are seeded from it and hold all
    // later edits.
    val p = remember { ActionEditGuard.patchOf(action) }
    // Index of the kind chips; only kinds from KIND_TAP to KIND_SWIPE can be chosen here.
    val typeIdx = remember { mutableStateOf(kindOf(action)) }
    // fmt leaves 0 as an empty field; parseNum reads an empty field back as 0.
    val xTxt = remember { mutableStateOf(fmt(p.x)) }
    val yTxt = remember { mutableStateOf(fmt(p.y)) }
    val x2Txt = remember { mutableStateOf(fmt(p.x2)) }
    val y2Txt = remember { mutableStateOf(fmt(p.y2)) }
    // durTxt is seeded from holdMs, not durationMs; it is the press time shown for non-swipe
    // kinds.
    val durTxt = remember { mutableStateOf(p.holdMs.toString()) }
    // gapTxt is seeded from durationMs and is the swipe duration field.
    val gapTxt = remember { mutableStateOf(p.durationMs.toString()) }
    val timesTxt = remember { mutableStateOf(p.times.toString()) }
    val waitTxt = remember { mutableStateOf(p.waitMs.toString()) }
    val textTxt = remember { mutableStateOf(p.desc) }
    // null: no region framed in this dialog, so the action keeps its own.
    val region = remember { mutableStateOf<Region?>(null) }
    // One-line message under the region buttons; an empty string hides it.
    val status = remember { mutableStateOf("") }
    // -1: no point pick pending, 0: start point, 1: swipe end point.
    val activeTarget = remember { mutableIntStateOf(-1) }
    // True while a region pick is pending, so the resume handler applies a region instead of a
    // point.
    val picking = remember { mutableStateOf(false) }
    // CoordinatePicker.resultSeq as recorded when the latest pick started; a larger live value on
    // resume means a new result exists.
    val resultSeq = remember { mutableIntStateOf(0) }
    // Keyed on the owner, so a new owner re-registers the observer and the old one is disposed.
    DisposableEffect(lifecycleOwner) {
        observeResume(lifecycleOwner, resultSeq, picking, region, status, activeTarget, xTxt, yTxt, x2Txt, y2Txt)
    }
    // For other action types the field editors are hidden, and only a framed region can be saved.
    val simple = ActionEditGuard.supportsSimpleEdit(action)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            actionEditConfirmButton(
                action, onSave, simple || readRegion(region) != null,
                xTxt, yTxt, typeIdx, x2Txt, y2Txt, durTxt, gapTxt, timesTxt, waitTxt, textTxt, region,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(text = "取消") } },
        title = { Text(text = "编辑动作") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (simple) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Builds one chip per kind between the tap and swipe constants; typeOf
                        // must return a type for each of them.
                        for (k in ActionEditGuard.KIND_TAP..ActionEditGuard.KIND_SWIPE) {
                            FilterChip(
                                selected = readInt(typeIdx) == k,
                                onClick = { setInt(typeIdx, k) },
                                label = { Text(text = typeName(ActionEditGuard.typeOf(k)!!)) }
                            )
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Coordinates are percent of the screen as text; parsing happens only on
                        // confirm.
                        EditField(xTxt, "X %", Modifier.weight(1f))
                        EditField(yTxt, "Y %", Modifier.weight(1f))
                    }
                    // Picks the start point (target 0), prefilled from the current start fields.
                    TextButton(onClick = {
                        startPick(context, activeTarget, picking, resultSeq, xTxt, x2Txt, yTxt, y2Txt, status, 0)
                    }) { Text(text = "屏幕拾取起点") }
                    // Swipe shows the end point and swipe duration; every other kind shows the
                    // press time instead.
                    if (readInt(typeIdx) == ActionEditGuard.KIND_SWIPE) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            EditField(x2Txt, "终点 X %", Modifier.weight(1f))
                            EditField(y2Txt, "终点 Y %", Modifier.weight(1f))
                        }
                        // Picks the end point (target 1), prefilled from the end fields.
                        TextButton(onClick = {
                            startPick(context, activeTarget, picking, resultSeq, xTxt, x2Txt, yTxt, y2Txt, status, 1)
                        }) { Text(text = "屏幕拾取终点") }
                        EditField(gapTxt, "滑动时长 ms")
                    } else {
                        EditField(durTxt, "按下时间 ms")
                    }
                    // Times, wait and description are shown for every simple kind.
                    EditField(timesTxt, "重复次数")
                    EditField(waitTxt, "执行前等待 ms")
                    EditField(textTxt, "动作描述（可选）")
                } else {
                    // Non-simple types keep all their own fields; confirm only adds the framed
                    // region.
                    Text(
                        text = "「${typeName(action.type)}」不在简易编辑范围，请到源码视图编辑；这里只能设置识别区域。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Shown only for a region framed in this dialog, using the spec text from the
                // picker result.
                readRegion(region)?.let { Text(text = "区域：${it.expr}", style = MaterialTheme.typography.bodySmall) }
                Row {
                    // Starts a region pick; the result lands in region by callback or on resume.
                    TextButton(onClick = {
                        startRegionPick(context, activeTarget, picking, resultSeq, region, status)
                    }) { Text(text = "框选区域") }
                    // Disabled until a region is framed. The click changes the editor's script and
                    // undo history at once, independently of the dialog's confirm or cancel.
                    TextButton(
                        onClick = { applyRegionResult(onApplyRegion, targetCount, region, status) },
                        enabled = readRegion(region) != null
                    ) { Text(text = "应用到全部目标（$targetCount）") }
                }
                // Shows picker errors and region results; applyRegion clears it when a new region
                // arrives.
                if (readString(status).isNotEmpty()) {
                    Text(text = readString(status), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}

/**
 * Single-line text field bound to a string state; it does no validation, which is left to parse
 * time.
 */
@Composable
private fun EditField(state: MutableState<String>, label: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = readString(state),
        onValueChange = { setString(state, it) },
        modifier = modifier,
        label = { Text(text = label) },
        singleLine = true
    )
}

// Compose helpers for the action editor dialog: the state cell readers and writers, number parsing, the
// code that applies a picked point or region to the editor fields, the picker launchers, and the lifecycle
// observer that collects picker results on resume.
private fun setString(state: MutableState<String>, s: String) { state.value = s }
/**
 * One-line setters and readers used by the dialog helpers so each state write has a single call
 * form.
 */
private fun setRegion(state: MutableState<Region?>, region: Region) { state.value = region }
private fun setIntState(state: MutableIntState, i: Int) { state.intValue = i }
/**
 * Internal setters for the draft action and editing index, with the same sentinels as
 * EditorScreen: null and -1 mean no dialog.
 */
internal fun setDraft(state: MutableState<Action?>, a: Action?) { state.value = a }
internal fun setEditingIndex(state: MutableIntState, i: Int) { state.intValue = i }
/**
 * Applies only to readInt; inline buys nothing for functions with no lambda parameters, which is
 * what this suppression covers.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readInt(s: MutableState<Int>): Int = s.value

private inline fun setInt(s: MutableState<Int>, v: Int) { s.value = v }
private inline fun readString(s: MutableState<String>): String = s.value
private inline fun readRegion(s: MutableState<Region?>): Region? = s.value
private inline fun readBool(s: MutableState<Boolean>): Boolean = s.value
private inline fun setBool(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private inline fun readIntState(s: MutableIntState): Int = s.intValue

/** 解析坐标文本；非法时回退到 [default]（默认 0.0）。 */
private fun parseNum(s: String, default: Double = 0.0): Double = s.toDoubleOrNull() ?: default

/** 把拾取回传的点写回当前目标（A/B）的坐标字段。 */
private fun applyPoint(activeTarget: MutableIntState, xA: MutableState<String>, yA: MutableState<String>, xB: MutableState<String>, yB: MutableState<String>, r: PickerResult) {
    // Both values are formatted with fmt4 before being written, so the fields show the picker's
    // value as text.
    val xs = PickerGeometry.fmt4(r.xPct)
    val ys = PickerGeometry.fmt4(r.yPct)
    // 0 writes the start fields; any other activeTarget value writes the end fields.
    if (readIntState(activeTarget) == 0) { setString(xA, xs); setString(yA, ys) } else { setString(xB, xs); setString(yB, ys) }
}

/** 把框选回传的矩形写回 regionState，并清空 status。 */
private fun applyRegion(regionState: MutableState<Region?>, status: MutableState<String>, region: PickerRegion) {
    // Region keeps the four percent edges plus the picker's spec string shown in the dialog.
    setRegion(regionState, Region(region.leftPct, region.topPct, region.rightPct, region.bottomPct, region.toSpec()))
    setString(status, "")
}

/** 启动 CoordinatePicker：[target] 0=A，其他为 B；用对应目标的坐标预填，并记下当前结果序号；
 *  show 返回 false（无悬浮窗权限）时复位目标并写入 [status]。 */
private fun startPick(context: android.content.Context, activeTarget: MutableIntState, picking: MutableState<Boolean>, resultSeq: MutableIntState, xA: MutableState<String>, xB: MutableState<String>, yA: MutableState<String>, yB: MutableState<String>, status: MutableState<String>, target: Int) {
    // picking is set false so a later resume treats any new result as a point, not a region.
    setIntState(activeTarget, target); setBool(picking, false)
    // Recording the current counter first means only results produced after this call count on
    // resume.
    setIntState(resultSeq, CoordinatePicker.resultSeq)
    // Blank or invalid fields prefill the picker at 0.0 for that axis.
    val pc = if (target == 0) parseNum(readString(xA)) to parseNum(readString(yA)) else parseNum(readString(xB)) to parseNum(readString(yB))
    // The callback sets activeTarget to -1 after writing, so the resume handler skips a result
    // that was already applied.
    val accepted = CoordinatePicker.show(context, initialPct = pc, snap = NodeSnapProvider(), onPicked = { r ->
        applyPoint(activeTarget, xA, yA, xB, yB, r)
        setIntState(activeTarget, -1)
    })
    // A refused show leaves no pick pending, so resume will not apply an older result.
    if (!accepted) {
        setIntState(activeTarget, -1)
        setString(status, "无悬浮窗权限，无法拾取（可手输坐标）")
    }
}

/** 以框选模式启动 CoordinatePicker：结果写回 regionState 并清空 status；
 *  show 返回 false（无悬浮窗权限）时复位 picking 并写入 status。 */
private fun startRegionPick(context: android.content.Context, activeTarget: MutableIntState, picking: MutableState<Boolean>, resultSeq: MutableIntState, regionState: MutableState<Region?>, status: MutableState<String>) {
    // activeTarget -1 ensures the resume handler never writes a point during a region pick.
    setIntState(activeTarget, -1); setBool(picking, true)
    // Records the counter so only a newer region result is applied on resume.
    setIntState(resultSeq, CoordinatePicker.resultSeq)
    // The callback clears picking after applying, so the resume path does not apply the same
    // region again.
    val accepted = CoordinatePicker.show(context, mode = PickerMode.REGION, onRegionPicked = { r ->
        applyRegion(regionState, status, r)
        setBool(picking, false)
    })
    // On refusal picking is reset and the status line shows the reason; region stays as it was.
    if (!accepted) {
        setBool(picking, false)
        setString(status, "无悬浮窗权限，无法框选")
    }
}

/**
 * Fallback path for picker results: on each ON_RESUME, if the picker's counter passed the recorded
 * value, the pending pick takes the picker's last result. Example: recorded 3, picker now at 4
 * with picking true, so lastRegion is applied and picking cleared.
 */
private fun DisposableEffectScope.observeResume(lifecycleOwner: LifecycleOwner, resultSeq: MutableIntState, picking: MutableState<Boolean>, regionState: MutableState<Region?>, status: MutableState<String>, activeTarget: MutableIntState, xA: MutableState<String>, yA: MutableState<String>, xB: MutableState<String>, yB: MutableState<String>): DisposableEffectResult =
    run {
    // A region is tried when picking is true; otherwise a point is applied only if a start or end
    // pick is still pending.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && CoordinatePicker.resultSeq > readIntState(resultSeq)) {
            if (readBool(picking)) CoordinatePicker.lastRegion?.let { applyRegion(regionState, status, it); setBool(picking, false) }
            else if (readIntState(activeTarget) >= 0) CoordinatePicker.lastResult?.let { applyPoint(activeTarget, xA, yA, xB, yB, it); setIntState(activeTarget, -1) }
        }
    }
    // Registered for the life of the effect; the returned result is what DisposableEffect runs
    // when it leaves composition or the owner changes.
    lifecycleOwner.lifecycle.addObserver(observer)
    ActionEditDialogDisposable(lifecycleOwner, observer)
}

// The action edit dialog's apply logic and its confirm button, region-result handling, action
// kind and description formatting, and screen size lookups.

/** 把当前识别区域应用到脚本内的找图/找色目标，并把结果写入提示文字。 */
private fun applyRegionResult(
    applyRegion: (Region) -> Int,
    targetCount: Int,
    resultState: MutableState<Region?>,
    statusState: MutableState<String>,
) {
    // The button that calls this is enabled only while region is non-null.
    val r = resultState.value!!
    // Through EditorScreen this is applyRoiToScript, which returns how many targets changed and
    // records undo only when that is above zero.
    val count = applyRegion(r)
    // A positive count reports success; otherwise the message includes targetCount, the count
    // taken when the dialog was last composed.
    statusState.value =
        if (count > 0)
            "✓ 已应用到脚本内 $count 处找图/找色目标（可撤销）"
        else
            "脚本内暂无找图/找色目标（$targetCount 处）：请先在源码视图添加，或把某动作改为找图类。本动作的 region 仍会保存。"
}

/** 弹窗底部"确定"按钮。 */
@Composable
private fun actionEditConfirmButton(
    template: Action,
    onSave: (Action) -> Unit,
    canSave: Boolean,
    xTxt: MutableState<String>, yTxt: MutableState<String>,
    typeIdx: MutableState<Int>,
    x2Txt: MutableState<String>, y2Txt: MutableState<String>,
    durTxt: MutableState<String>, gapTxt: MutableState<String>,
    timesTxt: MutableState<String>, waitTxt: MutableState<String>,
    textTxt: MutableState<String>,
    region: MutableState<Region?>,
) {
    // The field states are remembered by the dialog and keep their identity, so the cached lambda
    // reads their current text when clicked.
    val apply = remember(template, onSave) {
        {
            applyEdit(
                template, onSave,
                xTxt, yTxt, typeIdx, x2Txt, y2Txt,
                durTxt, gapTxt, timesTxt, waitTxt, textTxt, region,
            )
        }
    }
    // canSave is computed by the caller from the action type and the framed region.
    TextButton(
        onClick = apply,
        enabled = canSave,
    ) { Text("确定") }
}

/** 把 UI 字符串输入经 ActionEditGuard 应用到 template，region 非空时一并写入，
 *  结果交给 onSave。*/
private fun applyEdit(
    template: Action,
    onSave: (Action) -> Unit,
    xTxt: MutableState<String>, yTxt: MutableState<String>,
    typeIdx: MutableState<Int>,
    x2Txt: MutableState<String>, y2Txt: MutableState<String>,
    durTxt: MutableState<String>, gapTxt: MutableState<String>,
    timesTxt: MutableState<String>, waitTxt: MutableState<String>,
    textTxt: MutableState<String>,
    region: MutableState<Region?>,
) {
    // 解析数值：非法输入按 0 处理；终点坐标非法时沿用起点坐标。
    val x = parseNum(xTxt.value)
    // The y value is needed twice: as itself and as the fallback for an unparsable end Y.
    val y = parseNum(yTxt.value)
    // Blank or non-integer text falls back to defaults: 100ms hold, 400ms swipe duration, 1 time and
    // 0ms wait. "1.5" also gets the default, since toLongOrNull rejects decimals.
    val patch = ActionEditGuard.Patch(
        kind = typeIdx.value,
        x = x, y = y,
        x2 = parseNum(x2Txt.value, x),
        y2 = parseNum(y2Txt.value, y),
        holdMs = durTxt.value.toLongOrNull() ?: 100,
        durationMs = gapTxt.value.toLongOrNull() ?: 400,
        times = timesTxt.value.toIntOrNull() ?: 1,
        waitMs = waitTxt.value.toLongOrNull() ?: 0,
        desc = textTxt.value,
    )
    // The guard merges the patch into a copy of the original action; fields the patch does not
    // cover come from the template.
    var out = ActionEditGuard.apply(template, patch)
    // 只有设置了区域时才回写 region；为空时保留 apply 的结果。
    region.value?.let { newR -> out = out.copy(region = newR) }
    // Hands the result to EditorScreen's save lambda, which pushes undo, places the action and
    // closes the dialog.
    onSave(out)
}

/** 动作的类型分类，交由 ActionEditGuard 判定。 */
fun kindOf(a: Action): Int = ActionEditGuard.kindOf(a)

/**
 * An exhaustive when over the enum with no else, so adding an ActionType fails to compile until it
 * gets a label here.
 */
internal fun typeName(type: ActionType): String = when (type) {
    // 点击类
    ActionType.TAP -> "点击"
    ActionType.LONG_PRESS -> "长按"
    ActionType.MULTI_TAP -> "多击"
    // 滑动类
    ActionType.SWIPE -> "滑动"
    ActionType.CURVE -> "曲线滑动"
    ActionType.REPLAY -> "手势回放"
    // 多点触控
    ActionType.PINCH_OUT -> "双指放大"
    ActionType.PINCH_IN -> "双指缩小"
    ActionType.MULTI_FINGER -> "多指手势"
    // 图像 / OCR / 颜色
    ActionType.CLICK_IMAGE -> "点击图片"
    ActionType.CLICK_TEXT -> "点击文字"
    ActionType.CLICK_COLOR -> "点击颜色"
    // UI 树节点
    ActionType.CLICK_NODE -> "点击节点"
    // AI
    ActionType.CLICK_AI -> "AI 点击"
    // 输入类
    ActionType.KEY -> "按键"
    ActionType.INPUT -> "输入文字"
    // 应用 / 链接
    ActionType.OPEN_APP -> "打开应用"
    ActionType.OPEN_LINK -> "打开链接"
    ActionType.CLOSE_APP -> "关闭应用"
    // 流程控制
    ActionType.RUN_ACTIONS -> "运行动作组"
    ActionType.RUN_SCRIPT -> "运行子脚本"
    ActionType.RUN_JS -> "执行 JS"
    ActionType.WAIT -> "等待"
    ActionType.GOTO -> "跳转"
    ActionType.STOP -> "停止"
    // 变量 / 提示
    ActionType.SET_VAR -> "设置变量"
    ActionType.CAPTURE_TO_VAR -> "截取到变量"
    ActionType.TOAST -> "提示"
    ActionType.VAR_DIALOG -> "变量弹窗"
}

/**
 * Formats a coordinate for a text field: 0.0 gives "", 50.0 gives "50", and anything non-integral
 * goes through fmt4.
 */
fun fmt(v: Double): String {
    // An empty field is read back by parseNum as 0.0, so the round trip keeps a zero start point.
    if (v == 0.0) return ""
    val asLong = v.toLong()
    return if (v == asLong.toDouble()) asLong.toString() else PickerGeometry.fmt4(v)
}

/**
 * One-line summary of an action for the list. Example: TAP at (50,30), hold 100, times 1, wait 0,
 * no children, listeners or desc gives "(50,30) 按下 100ms".
 */
fun describe(a: Action): String {
    // The base text depends on the type; all types not listed use the point-and-hold form.
    val base = when (a.type) {
        ActionType.SWIPE ->
            "(${fmtPct(a.x)},${fmtPct(a.y)}) → (${fmtPct(a.x2)},${fmtPct(a.y2)}) ${a.durationMs}ms"
        ActionType.WAIT ->
            "${a.waitMs}ms"
        ActionType.RUN_JS -> "JS"
        ActionType.INPUT ->
            a.text
        // Shows the package name, or the link when the package name is blank.
        ActionType.OPEN_APP, ActionType.OPEN_LINK ->
            a.packageName.ifBlank { a.linkUrl }
        else ->
            "(${fmtPct(a.x)},${fmtPct(a.y)}) 按下 ${a.holdMs}ms" +
                if (a.times > 1) " ×${a.times}" else ""
    }
    // Extras are added in a fixed order (times, wait, children, listeners) and joined with " · "
    // after the base.
    val extras = mutableListOf<String>()
    if (a.times > 1) extras += "重复 ${a.times}"
    if (a.waitMs > 0) extras += "等待 ${a.waitMs}ms"
    if (a.children.isNotEmpty()) extras += "子动作 ${a.children.size}"
    // listeners.all() is called twice; its size counts the listeners shown.
    if (a.listeners.all().isNotEmpty()) extras += "监听 ${a.listeners.all().size}"
    val joined = if (extras.isEmpty()) "" else " · " + extras.joinToString(" · ")
    // A non-blank desc is appended last, so a tap with times 3 and desc "go" ends with " ×3 · 重复 3
    // · go".
    val remark = if (a.desc.isBlank()) "" else " · ${a.desc}"
    return "$base$joined$remark"
}

/** 百分比坐标的简洁显示：整数无小数，否则交给 PickerGeometry.fmt2。 */
fun fmtPct(v: Double): String {
    // toLong truncates, so 12.7 becomes 12, does not equal 12.7, and goes to fmt2, while 12.0
    // prints as "12".
    val l = v.toLong()
    return if (v == l.toDouble()) l.toString() else PickerGeometry.fmt2(v)
}

/** 取屏幕物理像素宽高。
 *  API30+ 走 WindowMetrics；更老版本走 DisplayMetrics。 */
fun Context.realWidthPx(): Int = screenBounds().width()
/**
 * Both sizes come from screenBounds, so each call queries the window manager again.
 */
fun Context.realHeightPx(): Int = screenBounds().height()
/**
 * Gives a rectangle whose width and height are the screen size used as the script's reference
 * resolution.
 */
private fun Context.screenBounds(): android.graphics.Rect {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // From API 30 the window metrics bounds are used; earlier versions read the real display
    // metrics.
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        wm.currentWindowMetrics.bounds
    } else {
        @Suppress("DEPRECATION")
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(dm)
        // Built at origin 0,0, so width and height equal the pixel counts from DisplayMetrics.
        android.graphics.Rect(0, 0, dm.widthPixels, dm.heightPixels)
    }
}
