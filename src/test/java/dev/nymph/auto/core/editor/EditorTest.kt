/*
 * Unit tests for the script editor helpers: floating editor forms and patches, ActionEditGuard's
 * per-type rules, RoiApplier's region propagation, and panel geometry plus overlay window flag
 * rules. Each test builds plain model values and checks the exact numbers the helpers return,
 * pinning clamps, defaults and counts.
 */
package dev.nymph.auto.core.editor

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Condition
import dev.nymph.auto.core.model.ConditionKind
import dev.nymph.auto.core.model.Listeners
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.model.Script
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class EditorTest {
    private val roi = Region(10.0, 20.0, 60.0, 70.0)

    @Test fun floatingEditorSavesAStepAndAppliesRegionToTargets() {
        val tap = Action(x = 10.0, y = 10.0)
        val find = Action(type = ActionType.CLICK_IMAGE, condition = Condition(kind = ConditionKind.APPEAR_TEXT,
            children = listOf(Condition(kind = ConditionKind.RANDOM))))
        val script = Script(actions = listOf(tap, find),
            listeners = Listeners(afterScript = listOf(Action(type = ActionType.CLICK_TEXT))))

        // Form fields are strings: " 30.5 " is trimmed and parsed, while for "abc" and "0" the
        // asserts below expect the values 100 and 1 instead.
        val form = FloatingEditorLayout.formOf(tap).copy(x = " 30.5 ", holdMs = "abc", times = "0", region = roi)
        val updated = ActionEditGuard.apply(tap, FloatingEditorLayout.toPatch(form))
        assertEquals(30.5, updated.x, 0.0)
        assertEquals(100L, updated.holdMs)
        assertEquals(1, updated.times)
        // Three targets: the CLICK_IMAGE action, its condition and the afterScript listener; the
        // plain tap and the nested RANDOM child are left alone, as the asserts after apply show.
        assertEquals(3, RoiApplier.countTargets(script))
        val (out, hits) = RoiApplier.apply(script.copy(actions = listOf(updated, find)), form.region!!)
        // The hit count matches countTargets for the same script.
        assertEquals(3, hits)
        assertEquals(Region(), out.actions[0].region)
        assertEquals(roi, out.actions[1].region)
        assertEquals(roi, out.actions[1].condition!!.region)
        assertEquals(Region(), out.actions[1].condition!!.children[0].region)
        assertEquals(roi, out.listeners.afterScript[0].region)
        // A tap's form carries no region, while an action that has one reports it.
        assertNull(FloatingEditorLayout.formOf(tap).region)
        assertEquals(roi, FloatingEditorLayout.formOf(out.actions[1]).region)
    }

    @Test fun simpleEditRulesPerType() {
        val wait = Action(type = ActionType.WAIT)
        // An unchanged patch and an unknown kind 9 both return the very same instance.
        assertSame(wait, ActionEditGuard.apply(wait, ActionEditGuard.patchOf(wait)))
        val tap = Action()
        assertSame(tap, ActionEditGuard.apply(tap, ActionEditGuard.Patch(kind = 9, x = 1.0, y = 1.0)))

        // Out-of-range values are clamped: x -5 to 0, y 200 to 100, hold 100 to 60, and gap and
        // times come out as 80 and 2.
        val multi = ActionEditGuard.apply(tap, ActionEditGuard.Patch(kind = ActionEditGuard.KIND_MULTI_TAP, x = -5.0, y = 200.0, holdMs = 100))
        assertEquals(ActionType.MULTI_TAP, multi.type)
        assertEquals(0.0 to 100.0, multi.x to multi.y)
        assertEquals(60L, multi.holdMs)
        assertEquals(80L, multi.gapMs)
        assertEquals(2, multi.times)

        // Swipe clamps x2 150 down to 100 and duration 5 up to 20, but keeps the existing gapMs of
        // 7.
        val swipe = ActionEditGuard.apply(tap.copy(gapMs = 7), ActionEditGuard.Patch(kind = ActionEditGuard.KIND_SWIPE, x = 1.0, y = 1.0, x2 = 150.0, durationMs = 5))
        assertEquals(100.0, swipe.x2, 0.0)
        assertEquals(20L, swipe.durationMs)
        assertEquals(7L, swipe.gapMs)
        // A zero duration reads back as 400 in the patch.
        assertEquals(400L, ActionEditGuard.patchOf(Action(durationMs = 0)).durationMs)
    }

    @Test fun panelGeometryAndWindowFlags() {
        // Positions keep a 2 px margin: y 5000 with height 100 on a 1920 screen gives 1920 - 100 -
        // 2 = 1818; a panel bigger than the screen sits at 2,2.
        assertEquals(2 to 1818, FloatingEditorLayout.clampPosition(-10, 5000, 100, 100, 1080, 1920))
        assertEquals(2 to 2, FloatingEditorLayout.clampPosition(50, 50, 120, 120, 100, 100))
        // A 0.4 px drag commits nothing and returns null; a 30 px drag moves x from 100 to 130.
        assertNull(FloatingEditorLayout.commitDrag(100, 100, 0f, 0f, 0.4f, 0f, 50, 50, 1080, 1920, 100, 100))
        assertEquals(130 to 100, FloatingEditorLayout.commitDrag(100, 100, 0f, 0f, 30f, 0f, 50, 50, 1080, 1920, 100, 100))
        assertEquals(0, FloatingEditorLayout.step(0, -1, 0))
        assertEquals(2, FloatingEditorLayout.step(1, 5, 3))
        // maxHeightPx gives 768 for a 1920 screen, and an UNSPECIFIED measure becomes AT_MOST that
        // height.
        assertEquals(FloatingEditorLayout.MeasureMode.AT_MOST to 768, FloatingEditorLayout.measureHeight(FloatingEditorLayout.MeasureMode.UNSPECIFIED, 0, FloatingEditorLayout.maxHeightPx(1920)))
        assertFalse(FloatingEditorLayout.isTap(true, 0f, 0f, 10f))
        // 4 dp at density 2.625 is 10.5, which is expected as 11.
        assertEquals(11, FloatingEditorLayout.dp(4, 2.625f))

        val frame = OverlayWindowSpec.Frame(0, 0, OverlayWindowSpec.flagsFor(false), 2038, -3, 100, 100)
        // A change of position alone counts as a position-only update; an identical frame, or a
        // move that also changes flags, does not.
        assertTrue(OverlayWindowSpec.isPositionOnlyUpdate(frame, OverlayWindowSpec.moved(frame, 5, 0)))
        assertFalse(OverlayWindowSpec.isPositionOnlyUpdate(frame, frame))
        assertFalse(OverlayWindowSpec.isPositionOnlyUpdate(frame, frame.copy(x = 5, flags = 0x20)))
        // Transitions are checked on raw flag bits: 0x28 to flagsFor(true) is allowed, 0x28 to
        // 0x08 is not.
        assertTrue(OverlayWindowSpec.isLegalTransition(0x28, OverlayWindowSpec.flagsFor(true)))
        assertFalse(OverlayWindowSpec.isLegalTransition(0x28, 0x08))
    }
}
