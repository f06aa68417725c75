package dev.nymph.auto.ui.compose

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import dev.nymph.auto.core.editor.RoiApplier
import dev.nymph.auto.core.importer.ScriptCodec
import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.model.Script

import java.util.ArrayList

private fun buildScript(
    context: Context,
    actions: SnapshotStateList<Action>,
    currentScript: MutableState<Script>,
    name: MutableState<String>,
): Script {
    val wPx = context.realWidthPx()
    val hPx = context.realHeightPx()
    val normN = name.value.ifBlank { "未命名脚本" }
    return currentScript.value.copy(
        name = normN,
        refWidth = if (currentScript.value.refWidth > 0) currentScript.value.refWidth else wPx,
        refHeight = if (currentScript.value.refHeight > 0) currentScript.value.refHeight else hPx,
        actions = actions.toList(),
    )
}

private fun restoreScript(
    actions: SnapshotStateList<Action>,
    name: MutableState<String>,
    currentScript: MutableState<Script>,
    script: Script,
) {
    actions.clear()
    actions.addAll(script.actions)
    name.value = script.name
    // currentScript keeps only the script metadata with an empty action list, because the live
    // actions sit in the observable list and buildScript merges them back in.
    currentScript.value = script.copy(actions = emptyList())
}

private fun pushUndo(
    undoStack: ArrayList<Script>,
    redoStack: ArrayList<Script>,
    context: Context,
    actions: SnapshotStateList<Action>,
    currentScript: MutableState<Script>,
    name: MutableState<String>,
    historyVersion: MutableIntState,
) {
    undoStack.add(buildScript(context, actions, currentScript, name))
    // History holds at most 60 snapshots. The 61st push drops the oldest one.
    if (undoStack.size > 60) undoStack.removeAt(0)
    // A new edit starts a new branch, so older redo entries no longer apply.
    redoStack.clear()
    // Every change to either stack must bump this, or the undo and redo buttons keep a stale
    // enabled state.
    historyVersion.intValue++
}

private fun performUndo(
    undoStack: ArrayList<Script>,
    redoStack: ArrayList<Script>,
    context: Context,
    actions: SnapshotStateList<Action>,
    currentScript: MutableState<Script>,
    name: MutableState<String>,
    historyVersion: MutableIntState,
) {
    if (undoStack.isEmpty()) return
    // The current state goes onto the redo stack before the undo snapshot replaces it, so redo can
    // return to it.
    redoStack.add(buildScript(context, actions, currentScript, name))
    val s = undoStack.removeAt(undoStack.size - 1)
    restoreScript(actions, name, currentScript, s)
    historyVersion.intValue++
}

private fun performRedo(
    undoStack: ArrayList<Script>,
    redoStack: ArrayList<Script>,
    context: Context,
    actions: SnapshotStateList<Action>,
    currentScript: MutableState<Script>,
    name: MutableState<String>,
    historyVersion: MutableIntState,
) {
    if (redoStack.isEmpty()) return
    undoStack.add(buildScript(context, actions, currentScript, name))
    val s = redoStack.removeAt(redoStack.size - 1)
    restoreScript(actions, name, currentScript, s)
    historyVersion.intValue++
}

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
    val (adjusted, touched) = RoiApplier.apply(cur, roi)
    // If no action was adjusted, nothing changes and no undo entry is recorded.
    if (touched <= 0) return 0
    // The snapshot is taken before the adjusted script is restored, so undo returns to the state
    // before the region was applied.
    pushUndo(undoStack, redoStack, context, actions, currentScript, name, historyVersion)
    restoreScript(actions, name, currentScript, adjusted)
    return touched
}

private fun applyImportedJson(
    actions: SnapshotStateList<Action>,
    name: MutableState<String>,
    currentScript: MutableState<Script>,
    importErrorText: MutableState<String?>,
    undoStack: ArrayList<Script>,
    redoStack: ArrayList<Script>,
    context: Context,
    historyVersion: MutableIntState,
    showImportDialog: MutableState<Boolean>,
    importJsonText: MutableState<String>,
) {
    val s = ScriptCodec.decode(importJsonText.value)
    // A failed decode changes nothing and leaves the dialog open with the error shown.
    if (s == null) {
        importErrorText.value = "JSON 无法解析或字段类型不匹配，未应用"
        return
    }
    // The pre-import state is saved so the import can be undone.
    pushUndo(undoStack, redoStack, context, actions, currentScript, name, historyVersion)
    actions.clear()
    actions.addAll(s.actions)
    name.value = s.name
    currentScript.value = s.copy(actions = emptyList())
    importErrorText.value = null
    showImportDialog.value = false
}

@Composable
private fun RowScope.EditorTopBarActions(
    undoStack: ArrayList<Script>,
    redoStack: ArrayList<Script>,
    context: Context,
    onNamed: (String) -> Unit,
    onExport: (Script) -> Unit,
    actions: SnapshotStateList<Action>,
    name: MutableState<String>,
    currentScript: MutableState<Script>,
    historyVersion: MutableIntState,
    exportText: MutableState<String>,
    showExportDialog: MutableState<Boolean>,
):     Unit {
    TextButton(
        onClick = remember(undoStack, redoStack, context) {
            {
                performUndo(undoStack, redoStack, context, actions, currentScript, name, historyVersion)
            }
        },
        enabled = historyVersion.intValue >= 0 && undoStack.isNotEmpty(),
        contentPadding = PaddingValues(horizontal = 4.dp),

        ) { Text("撤销", maxLines = 1) }
    TextButton(
        onClick = remember(redoStack, undoStack, context) {
            {
                performRedo(undoStack, redoStack, context, actions, currentScript, name, historyVersion)
            }
        },
        enabled = historyVersion.intValue >= 0 && redoStack.isNotEmpty(),
        contentPadding = PaddingValues(horizontal = 4.dp),

    ) { Text("重做", maxLines = 1) }
    TextButton(
        onClick = remember(context) {
            {
                exportText.value = ScriptCodec.encode(buildScript(context, actions, currentScript, name))
                showExportDialog.value = true
            }
        },
        contentPadding = PaddingValues(horizontal = 4.dp),

    ) { Text("录制", maxLines = 1) }
    TextButton(
        onClick = remember(context, onExport, onNamed) {
            {
                // The script is built once so the exported script and the reported name always
                // match.
                val s = buildScript(context, actions, currentScript, name)
                onExport(s)
                onNamed(s.name)
            }
        },
        contentPadding = PaddingValues(horizontal = 4.dp),

    ) { Text("导出", maxLines = 1) }
    TextButton(
        onClick = remember(onExport, context) {
            {
                onExport(buildScript(context, actions, currentScript, name))
            }
        },
        contentPadding = PaddingValues(horizontal = 4.dp),

    ) { Text("JSON", maxLines = 1) }
}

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
        // The index must lie within actions, or the assignment throws.
        selectedIndex.intValue >= 0 -> actions[selectedIndex.intValue] = next
    }
    selectedAction.value = null
    // -1 means nothing is selected.
    selectedIndex.intValue = -1
}
