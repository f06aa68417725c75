/*
 * Turns the selected tap candidates into a saved script. Each candidate's position becomes a
 * percentage of the frame size, and a template is cut at its timestamp on a background dispatcher.
 * The script is then built, passed to onSave, and the dialog is closed. Analyzing stays true from
 * the start until after onSave.
 */
package dev.nymph.auto.ui.compose

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import dev.nymph.auto.core.model.LoopPolicy
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.video.TapCandidateDetector
import dev.nymph.auto.core.video.VideoScriptBuilder
import dev.nymph.auto.ui.VideoFrameExtractor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 生成脚本：为选中的候选点截取模板，构建脚本后保存并关闭对话框。
 */
internal suspend fun saveVideoScript(
    vw: Int,
    vh: Int,
    onSave: (Script) -> Unit,
    onDismiss: () -> Unit,
    analyzing: MutableState<Boolean>,
    status: MutableState<String>,
    selected: List<Int>,
    snap: List<TapCandidateDetector.TapCandidate>,
    sw: Int,
    sh: Int,
    context: Context,
    uri: Uri,
    waitForAppearance: MutableState<Boolean>,
    loopCount: MutableState<Int>,
) {
    analyzing.value = true
    status.value = "正在截取模板并生成脚本…"
    val taps = withContext(Dispatchers.Default) {
        // Selected indexes past the end of the snapshot are dropped rather than failing.
        selected.mapNotNull { i ->
            val c = snap.getOrNull(i) ?: return@mapNotNull null
            // A zero frame size falls back to the centre, 50%; for example, x=540 with sw=1080
            // gives 50.0.
            val xPct = if (sw > 0) (c.x * 100.0) / sw else 50.0
            val yPct = if (sh > 0) (c.y * 100.0) / sh else 50.0
            val template = VideoFrameExtractor.templateAt(context, uri, c.tMs, xPct, yPct)
            // A missing template is stored as an empty string.
            VideoScriptBuilder.Tap(c.tMs, xPct, yPct, template.orEmpty())
        }
    }
    val name = "视频脚本 ${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date())}"
    val script = VideoScriptBuilder.build(name, taps, vw, vh, VideoScriptBuilder.Options(waitForAppearance = waitForAppearance.value), LoopPolicy.normalize(loopCount.value))
    onSave(script)
    analyzing.value = false
    onDismiss()
}
