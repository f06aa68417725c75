/*
 * Feeds a synthetic three-frame video to the MediaMetadataRetriever shadow, then walks the video
 * import dialog by invoking click actions found in the semantics trees of the activity and the
 * latest dialog. The content picker is answered through the activity shadow, after which the test
 * checks the single detected candidate, the enabled state of the generate button and the saved
 * script. Every wait advances the main looper in 50ms steps rather than relying on a test
 * dispatcher.
 */
package dev.nymph.auto.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import dev.nymph.auto.ui.compose.AppViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * The video import dialog, driven through the semantics of the running app without the Compose
 * test rule: its test dispatcher would resume the dialog's coroutine on a worker thread, where the
 * app's toast can't be shown; the app's own main dispatcher brings it back to the main thread.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class VideoImportTest {
    /**
     * A fresh activity is built for each test instance.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Recursively collects every Compose root under a view.
     */
    private fun roots(v: View): List<RootForTest> =
        if (v is RootForTest) listOf(v) else (v as? ViewGroup)?.children?.flatMap { roots(it) }?.toList().orEmpty()

    /**
     * The dialog has its own window and Compose root, so its decor view is searched as well.
     */
    private fun nodes(): List<SemanticsNode> =
        listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.window?.decorView)
            .flatMap { roots(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /**
     * Text is a list of strings; they are joined, and a node without text yields an empty string.
     */
    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty()

    /**
     * Each of up to 100 rounds advances the looper clock by 50ms so delayed posts run, then sleeps
     * 20ms of real time for background work.
     */
    private fun waitFor(cond: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun click(label: String) {
        waitFor { nodes().any { text(it) == label } }
        // Invokes the OnClick lambda directly instead of dispatching a touch.
        nodes().first { text(it) == label }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test fun generatesAScriptFromTheFramesOfAVideo() {
        // A 180x320 video of 200 ms: black, then a white square appears at (90, 160) and stays.
        val uri = Uri.parse("content://test/tap.mp4")
        val src = DataSource.toDataSource(activity.applicationContext, uri)
        // Metadata and frames are keyed by the DataSource for this context and URI, which is what
        // the app opens.
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_DURATION, "200")
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "180")
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "320")
        listOf(0L, 100L, 200L).forEach { t ->
            val bmp = Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
            // The 20x20 white square spans 80-100 by 150-170, centred on (90, 160).
            if (t > 0) Canvas(bmp).drawRect(80f, 150f, 100f, 170f, Paint().apply { color = Color.WHITE })
            // Frame times are in microseconds: 100ms is stored at 100000.
            ShadowMediaMetadataRetriever.addFrame(src, t * 1000, bmp)
        }
        click("视频导入")
        click("选择视频")
        val sa = shadowOf(activity)
        val req = sa.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { nodes().any { text(it).startsWith("检测到 1 个候选") } }
        // Unticking the only candidate leaves nothing to generate; ticking it again allows it.
        val tick = { nodes().first { it.config.contains(SemanticsProperties.ToggleableState) }.config[SemanticsActions.OnClick].action!!.invoke() }
        // The button counts as enabled while the Disabled property is absent.
        val canGenerate = { nodes().first { text(it) == "生成脚本" }.config.getOrNull(SemanticsProperties.Disabled) == null }
        tick(); waitFor { !canGenerate() }
        tick(); waitFor { canGenerate() }
        click("生成脚本")
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("已从视频生成「视频脚本") == true }
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        // The store holds exactly one script, and its single action comes from the detected tap.
        assertEquals(1, vm.loadScript(vm.store.list().single().name)!!.actions.size)
    }
}
