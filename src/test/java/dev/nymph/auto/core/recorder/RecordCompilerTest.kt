/*
 * Tests the recorder pipeline: RecordCodec appends and decodes events, RecordCompiler turns events
 * into a Script plus a report, and AnchorSelector picks how each event is located. The ev helper
 * fixes a 1000 × 2000 screen, so percent coordinates are easy to read off.
 */
package dev.nymph.auto.core.recorder

import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Region
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordCompilerTest {
    private fun ev(atMs: Long, kind: RecordEventKind = RecordEventKind.CLICK, node: RecordNode? = null,
                   x: Int = 500, y: Int = 1000, dy: Int = 0, text: String = "", tpl: String = "") =
        RecordEvent(atMs = atMs, kind = kind, node = node, x = x, y = y, dy = dy, text = text,
            screenW = 1000, screenH = 2000, templateB64 = tpl)

    @Test fun recordedEventsBecomeAScript() {
        val app = RecordNode(packageName = "com.app")
        // append takes the whole earlier text and returns it extended, so raw is rebuilt on each
        // event.
        var raw = ""
        listOf(
            ev(0, node = app.copy(viewId = "com.app:id/send", text = "发送")),
            ev(1000, RecordEventKind.TEXT_INPUT, app, text = "hello"),
            ev(2000, RecordEventKind.SCROLL, app, dy = 100),
        ).forEach { raw = RecordCodec.append(raw, it) }
        val events = RecordCodec.decode(raw)
        assertEquals("com.app:id/send", events[0].node!!.viewId)
        // A truncated recording is refused, not overwritten by the appended event.
        assertThrows(SerializationException::class.java) { RecordCodec.append(raw.dropLast(2), ev(3000)) }

        // An empty name gets the default name; the screen size and startPackage come from the
        // events.
        val (script, report) = RecordCompiler().compile("", events)
        assertEquals("录制脚本", script.name)
        assertEquals(1000, script.refWidth)
        assertEquals(2000, script.refHeight)
        assertEquals("com.app", script.startPackage)
        val a = script.actions
        // With default options an OPEN_APP step comes first, so there is one more action than
        // there are events.
        assertEquals(listOf(ActionType.OPEN_APP, ActionType.CLICK_NODE, ActionType.INPUT, ActionType.SWIPE), a.map { it.type })
        assertEquals("com.app", a[0].packageName)
        assertEquals("com.app:id/send", a[1].nodeId)
        assertEquals("发送", a[1].nodeText)
        // x 500 on a 1000 px wide screen is 50 percent.
        assertEquals(50.0, a[1].x, 0.0)
        assertEquals("hello", a[2].text)
        // waitMs is the gap from the previous event, 1000 ms here.
        assertEquals(1000L, a[2].waitMs)
        // A scroll of dy 100 at y 1000 is expected as a swipe from 67 to 33 percent, with waitMs
        // 500 although the event gap is 1000.
        assertEquals(67.0, a[3].y, 0.0)
        assertEquals(33.0, a[3].y2, 0.0)
        assertEquals(500L, a[3].waitMs)
        // Only the click counts as a NODE_ID anchor; the report counts the added OPEN_APP step
        // among its 4 actions.
        assertEquals(mapOf(AnchorKind.NODE_ID to 1), report.anchorCounts)
        assertEquals(4, report.actions)
    }

    @Test fun filtersMergesAndAnchorFallbacks() {
        // The app's own package, system UI and a 0,0 point are each dropped; the clicks at 1000,
        // 1050 and 1400 end as one tap with times 2, counted as one duplicate and one tap merge.
        val r = RecordCompiler(RecordOptions(insertAppGuard = false)).compile("r", listOf(
            ev(0, node = RecordNode(packageName = "dev.nymph.auto")),
            ev(10, node = RecordNode(packageName = "com.android.systemui")),
            ev(20, x = 0, y = 0),
            ev(1000), ev(1050), ev(1400),
        ))
        assertEquals(1, r.report.selfEventsDropped)
        assertEquals(1, r.report.systemUiEventsDropped)
        assertEquals(1, r.report.invalidCoordDropped)
        assertEquals(1, r.report.duplicatesMerged)
        assertEquals(1, r.report.tapsMerged)
        val tap = r.script.actions.single()
        assertEquals(ActionType.TAP, tap.type)
        assertEquals(2, tap.times)

        val tplNode = RecordNode(packageName = "com.app", bounds = RecordBounds(60, 1150, 140, 1250))
        val img = RecordCompiler().compile("t", listOf(ev(0, node = tplNode, x = 100, y = 1200, tpl = "QUJD")))
            .script.actions.last()
        assertEquals(ActionType.CLICK_IMAGE, img.type)
        assertEquals("QUJD", img.imageData)
        // The expected search region is wider than the node bounds, which span 6–14 % of the width
        // and 57.5–62.5 % of the height.
        assertEquals(Region(0.0, 35.0, 35.0, 85.0), img.region)

        val noFallback = RecordCompiler(RecordOptions(allowCoordFallback = false)).compile("c", listOf(ev(0)))
        // With coordinate fallback off, a click with no node has no anchor, so no action is made
        // and one warning is added.
        assertTrue(noFallback.script.actions.isEmpty())
        assertTrue(noFallback.report.warnings.single().contains("无任何可用锚点"))
        // Broken text decodes to an empty list, whereas append throws on it.
        assertTrue(RecordCodec.decode("{broken").isEmpty())
    }

    @Test fun anchorSelectorSkipsVolatileLabels() {
        val e = ev(0, node = RecordNode(text = "3/10"), tpl = "")
        // A label like "3/10" is passed over, falling back to COORD, while a contentDesc yields
        // NODE_TEXT.
        assertEquals(AnchorKind.COORD, AnchorSelector.best(e)!!.kind)
        assertEquals(AnchorKind.NODE_TEXT, AnchorSelector.best(ev(0, node = RecordNode(contentDesc = "设置")))!!.kind)
        assertNull(AnchorSelector.best(e, RecordOptions(allowCoordFallback = false)))
    }
}
