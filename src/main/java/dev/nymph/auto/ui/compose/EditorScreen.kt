package dev.nymph.auto.ui.compose

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.nymph.auto.core.editor.RoiApplier
import dev.nymph.auto.core.importer.ScriptCodec
import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.LoopPolicy
import dev.nymph.auto.core.model.Script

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
    // System back always calls onBack, including in source mode, where only the app bar arrow
    // returns to the step view.
    BackHandler { onBack() }
    val context = LocalContext.current
    val name = remember { mutableStateOf(initial.name) }
    // The snapshot list is a copy of initial.actions, so edits never touch the passed-in script,
    // and adds or removes recompose the LazyColumn.
    val actions = remember { mutableStateListOf<Action>().apply { addAll(initial.actions) } }
    // -1: no action being edited, -2: a new action is being added
    val editingIndex = remember { mutableIntStateOf(-1) }
    val editingAction = remember { mutableStateOf<Action?>(null) }
    val sourceMode = remember { mutableStateOf(false) }
    // This is seeded from initial only on first composition. remember keeps it, so it does not
    // follow later step edits by itself.
    val sourceText = remember { mutableStateOf(ScriptCodec.encode(initial)) }
    val sourceError = remember { mutableStateOf<String?>(null) }
    val showLoopDialog = remember { mutableStateOf(false) }
    val loopText = remember {
        // A repeatCount of 0 means endless looping and is shown as 无限 rather than "0".
        mutableStateOf(if (initial.repeatCount == 0) "无限" else initial.repeatCount.toString())
    }
    val loopError = remember { mutableStateOf<String?>(null) }
    // This holds the script fields that name and actions do not cover. Loop changes are written
    // here, not into initial.
    val scriptBase = remember { mutableStateOf(initial) }
    // The undo and redo stacks are plain lists that Compose does not observe. historyVer is passed
    // with them to every helper that touches them.
    val undoStack = remember { ArrayList<Script>() }
    val redoStack = remember { ArrayList<Script>() }
    val historyVer = remember { mutableIntStateOf(0) }

    // The early return skips the step view, the loop dialog and the action edit dialog entirely
    // while the JSON view is open.
    if (sourceMode.value) {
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
                        applySourceEdit(
                            actions, sourceText, sourceError, undoStack, redoStack, context,
                            scriptBase, name, historyVer, sourceMode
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
            if (sourceError.value != null) {
                Text(
                    text = "⚠ ${sourceError.value}",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The text is kept even when invalid. Each keystroke is decoded only to show or clear
            // the error; the script changes only through applySourceEdit.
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
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(text = "编辑脚本") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            },
            actions = {
                EditorToolbarActions(
                    undoStack, redoStack, context, onFloatEdit, onSave, actions,
                    scriptBase, name, historyVer, sourceText, sourceMode
                )
            }
        )
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            label = { Text(text = "脚本名称") },
            singleLine = true
        )
        // The text is reset from the current repeatCount on every open, so input typed before a
        // cancel does not reappear.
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
        if (showLoopDialog.value) {
            AlertDialog(
                onDismissRequest = { showLoopDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        val count = LoopPolicy.parse(loopText.value)
                        if (count == null) {
                            loopError.value = "请输入正整数，或填「无限」/「0」表示无限循环"
                        } else {
                            // The snapshot is taken before the copy so undo restores the previous
                            // repeatCount.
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
                        // Hint text only; it has no effect on parsing.
                        Text(
                            text = "\u6e38\u620f / \u81ea\u7ed8\u754c\u9762\u91cc\u7684\u300c\u626b\u8361 \u2192 \u7ed3\u7b97 \u2192 \u9886\u53d6 \u2192 \u518d\u626b\u8361\u300d\u8fd9\u7c7b\u91cd\u590d\u64cd\u4f5c\uff0c\u63a8\u8350\u7528\u300c\u89c6\u9891\u5bfc\u5165\u300d\u751f\u6210\u811a\u672c\uff1a\u9ed8\u8ba4\u6bcf\u4e2a\u52a8\u4f5c\u4f1a\u7b49\u5230\u5bf9\u5e94\u753b\u9762\u51fa\u73b0\u518d\u70b9\uff0c\u4e0d\u731c\u52a8\u753b\u65f6\u957f\u3002\u624b\u52a8\u5efa\u7684\u627e\u56fe\u52a8\u4f5c\u9ed8\u8ba4\u53ea\u6709 2 \u79d2\u91cd\u8bd5\u7a97\u53e3\uff0c\u6709\u5341\u79d2\u7ea7\u8f6c\u573a\u52a8\u753b\u65f6\u8bf7\u5728\u89c6\u9891\u5bfc\u5165\u91cc\u52fe\u9009\u89e6\u70b9\u751f\u6210\u3002",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(modifier = Modifier.height(10.dp))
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
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The chips only fill the field. The value is still checked by parse
                            // on confirm, and each chip clears the stale error.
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
                            // This is the same word used to display a count of 0.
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
        // The undo snapshot is taken when the add dialog opens, so it is pushed even if the dialog
        // is then cancelled. An index of -2 marks the edit as a new action rather than a position
        // in actions.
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
        // The hint sits above the list, which still takes the remaining height while empty.
        if (actions.isEmpty()) {
            Text(
                text = "\u811a\u672c\u4e3a\u7a7a\uff0c\u5148\u6dfb\u52a0\u4e00\u4e2a\u52a8\u4f5c\u3002\n\n\u62fe\u53d6\u5750\u6807\uff1a\u70b9\u300c\u5c4f\u5e55\u62fe\u53d6\u300d\u2192 \u62d6\u52a8\u624b\u67c4\u5230\u76ee\u6807\u4f4d\u7f6e \u2192 \u786e\u8ba4\uff1b\u624b\u67c4\u4e4b\u5916\u7684\u533a\u57df\u4ecd\u53ef\u6b63\u5e38\u64cd\u4f5c\u5176\u4ed6 APP\u3002\n\u590d\u6742\u52a8\u4f5c\u8bf7\u5207\u5230\u300c\u6e90\u7801\u300d\u89c6\u56fe\u7f16\u8f91\u3002",
                modifier = Modifier.padding(20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            itemsIndexed(actions) { index, action ->
                ActionListItem(
                    index, action, actions, undoStack, context, redoStack,
                    editingAction, editingIndex, scriptBase, name, historyVer
                )
            }
        }
    }

    // The dialog is composed outside the Column and exists only while editingAction is non-null.
    // Setting it to null closes the dialog.
    editingAction.value?.let { action ->
        val targets = RoiApplier.countTargets(buildScript(context, actions, scriptBase, name))
        ActionEditDialog(
            action,
            targets,
            { region ->
                applyRoiToScript(context, actions, scriptBase, name, undoStack, redoStack, historyVer, region)
            },
            {
                // Cancel clears both values together, so the next add or edit starts from the idle
                // index -1.
                editingAction.value = null
                editingIndex.intValue = -1
            },
            { edited ->
                commitActionEdit(
                    actions, undoStack, redoStack, context, scriptBase, name,
                    historyVer, editingIndex, editingAction, edited
                )
            }
        )
    }
}
