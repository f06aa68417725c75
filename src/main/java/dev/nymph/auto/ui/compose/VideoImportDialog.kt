/*
 * Turns a local video into a script through a dialog: the user picks a video, then frames are
 * sampled and tap candidates detected off the main thread. The user confirms which candidates to
 * keep, and a save helper builds the script from them. A LaunchedEffect keyed on the picked URI
 * fills in the candidates, the default selection, both sizes and the status line. Several values
 * are kept as State objects as well as delegated vars, so CandidateRow and saveVideoScript can
 * read and write the same live values the dialog shows.
 */
package dev.nymph.auto.ui.compose

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.video.TapCandidateDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "从 mp4 半自动生成脚本"：抽帧 → 检测候选触点 → 用户勾选 → 生成脚本。 */
@Composable
fun VideoImportDialog(
    onDismiss: () -> Unit,
    onSave: (Script) -> Unit,
) {
    // Captured once so the background sampling and the save helper can open the chosen URI through
    // a content resolver-capable context.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keys the analysis effect below; the picker sets it, including to null when the user backs
    // out without choosing.
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    // The raw State is kept alongside the delegate because saveVideoScript receives the State
    // itself and can toggle the busy flag seen by the buttons and spinner.
    val analyzingState = remember { mutableStateOf(false) }
    var analyzing by analyzingState
    val statusState = remember { mutableStateOf("请选择一个本地 mp4 视频") }
    var status by statusState
    var candidates by remember { mutableStateOf<List<TapCandidateDetector.TapCandidate>>(emptyList()) }
    // Holds indices into candidates, not the candidates themselves, so it is only meaningful
    // together with the current candidates list.
    val chosenState = remember { mutableStateOf<Set<Int>>(emptySet()) }
    var chosen by chosenState
    // Stays 0 to 0 until a video has been analysed successfully; the generate button stays
    // disabled in that case because candidates is empty.
    var videoSize by remember { mutableStateOf(0 to 0) }
    // Dimensions of the first sampled frame, which may differ from the video's own size; rows and
    // the save helper get both, so they can relate candidate positions to the video size.
    val sampleSizeState = remember { mutableStateOf(0 to 0) }
    var sampleSize by sampleSizeState
    // 循环次数：0 表示无限。
    val loopCountState = remember { mutableStateOf(1) }
    var loopCount by loopCountState
    // true selects the wait-for-screen mode, false the replay-by-video-timing mode, matching the
    // two chips below.
    val waitBetweenState = remember { mutableStateOf(true) }
    var waitBetweenMode by waitBetweenState

    // GetContent returns null on cancel, which clears pickedUri and makes the effect exit early
    // without touching the current results.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        pickedUri = uri
    }

    // 选中视频后抽帧 + 检测候选触点。
    LaunchedEffect(pickedUri) {
        // Because the effect is keyed on pickedUri, a new pick cancels an analysis still running
        // for the previous one; re-picking the same URI leaves the key unchanged and does not
        // restart it.
        val uri = pickedUri ?: return@LaunchedEffect
        analyzing = true
        status = "正在抽帧并检测候选触点…"
        // A null result covers both an unreadable file and too few usable frames; the state is
        // reset so no stale candidates from an earlier video stay selectable.
        val r = withContext(Dispatchers.Default) { sampleVideoFrames(context, uri) }
        if (r == null) {
            analyzing = false
            status = "无法读取该视频或有效帧不足，请换一个文件"
            candidates = emptyList()
            chosen = emptySet()
            return@LaunchedEffect
        }
        videoSize = r.width to r.height
        // Falls back to 0 to 0 when no frame was returned, so later code never sees a missing
        // pair.
        sampleSize = r.frames.firstOrNull()?.let { it.width to it.height } ?: (0 to 0)
        val found = withContext(Dispatchers.Default) { detectTapCandidates(r) }
        candidates = found
        // The defaults are indices into found; the status message below reads chosen.size after
        // this assignment, so it reports the defaults just picked.
        chosen = TapCandidateDetector.pickDefaults(found)
        analyzing = false
        status = if (found.isEmpty()) {
            "未检测到候选触点（画面变化过于平缓或全是整屏切换）"
        } else {
            "检测到 ${found.size} 个候选 · 视频 ${r.durationMs}ms · ${r.frames.size} 帧；已默认勾选 ${chosen.size} 个覆盖各阶段的触点，请核对，只保留关键按钮（动画噪声会拖慢门控）"
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.86f),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(Modifier.padding(18.dp)) {
                Text("从 mp4 生成脚本", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                Text(
                    "半自动：先检测候选触点，由你勾选确认，再从该时刻截图像模板，生成「按特征找图点击」的脚本（不是固定坐标回放）。不申请录屏权限、不联网。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Disabled while analysing so a second pick cannot change the key mid-run from
                    // this button.
                    Button(onClick = { picker.launch("video/*") }, enabled = !analyzing) {
                        Text("选择视频")
                    }
                    Spacer(Modifier.width(10.dp))
                    if (analyzing) CircularProgressIndicator(Modifier.height(20.dp))
                }
                Spacer(Modifier.height(8.dp))
                Text(status, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)

                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "循环：",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.width(6.dp))
                    // 0 is the unlimited choice, so the chips read "1 次", "10 次" and "无限"; picking
                    // a chip just writes its value into loopCount.
                    listOf(1, 10, 0).forEach { v ->
                        FilterChip(
                            selected = loopCount == v,
                            onClick = { loopCount = v },
                            label = { Text(if (v == 0) "无限" else if (v == 1) "1 次" else "$v 次") },
                            modifier = Modifier.padding(end = 6.dp),
                        )
                    }
                }
                // 执行方式：等待界面加载 / 按视频回放。
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "执行方式：",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.width(6.dp))
                    FilterChip(
                        selected = waitBetweenMode,
                        onClick = { waitBetweenMode = true },
                        label = { Text("等待界面加载") },
                        modifier = Modifier.padding(end = 6.dp),
                    )
                    FilterChip(
                        selected = !waitBetweenMode,
                        onClick = { waitBetweenMode = false },
                        label = { Text("按视频回放") },
                    )
                }
                // The explanation swaps with the selected mode, and the shared suffix about stop
                // conditions is always appended.
                Text(
                    (if (waitBetweenMode) {
                        "每个勾选的触点会等到该画面出现再点，不猜动画时长；适合「战斗 → 开箱动画 → 结算领奖 → 再战」这类阶段时长随机的循环。模板缺失的动作如实降级为坐标点击 + 固定延时。"
                    } else {
                        "按视频里触点的时间间隔回放（≤3 秒），适合节奏固定、无长动画的界面。"
                    }) + " 无限循环 / 无限等待请设脚本中止条件，或用通知栏随时停止。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                Spacer(Modifier.height(8.dp))
                // weight(1f) gives the list whatever height the fixed rows leave, keeping the
                // action buttons visible underneath.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Each row receives its index plus the shared sample-size and selection
                    // states, so ticking or unticking is written straight into chosenState.
                    itemsIndexed(candidates) { i, c ->
                        CandidateRow(i, candidates, sampleSizeState, chosenState)
                    }
                }

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("取消") }
                    Spacer(Modifier.width(6.dp))
                    // Enabled only once analysis is finished and at least one candidate is ticked;
                    // if pickedUri has since been cleared by a cancelled pick, the click returns
                    // without generating.
                    TextButton(
                        enabled = !analyzing && candidates.isNotEmpty() && chosen.isNotEmpty(),
                        onClick = {
                            val uri = pickedUri ?: return@TextButton
                            val sel = chosen.sorted()
                            val cands = candidates
                            val sampleW = sampleSize.first
                            val sampleH = sampleSize.second
                            val videoW = videoSize.first
                            val videoH = videoSize.second
                            scope.launch {
                                // The selection, candidates and sizes are copied before launch, so
                                // edits made to them while generation runs do not affect this run.
                                // sel is sorted, so the chosen candidates go over in list order, not
                                // in the order they were ticked. The states are passed as they are,
                                // so the helper reads and writes the live dialog state.
                                saveVideoScript(
                                    vw = videoW, vh = videoH, onSave = onSave,
                                    onDismiss = onDismiss, analyzing = analyzingState,
                                    status = statusState, selected = sel, snap = cands,
                                    sw = sampleW, sh = sampleH, context = context,
                                    uri = uri, waitForAppearance = waitBetweenState, loopCount = loopCountState,
                                )
                            }
                        },
                    ) {
                        // Generation runs in the dialog's composition scope, so it is tied to this
                        // dialog's lifetime.
                        Text("生成脚本")
                    }
                }
            }
        }
    }
}
