/*
 * Checks the script runner's ordering rules end to end through a RunnerHost. Each test builds a
 * Script of pixel taps and runs it to completion. It then compares the x coordinate of every
 * gesture that reached the host with the expected step numbers. Listener nesting, round and times
 * policies, GOTO jumps, condition kinds and JS consent are all read off that one sequence, and a
 * step that did not run simply leaves no number in it.
 */
package dev.nymph.auto.runner

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Combine
import dev.nymph.auto.core.model.Condition
import dev.nymph.auto.core.model.ConditionKind
import dev.nymph.auto.core.model.CoordUnit
import dev.nymph.auto.core.model.Listeners
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.model.VarType
import dev.nymph.auto.core.model.VariableDef
import dev.nymph.auto.core.store.ScriptGrant
import dev.nymph.auto.core.store.ScriptGrants
import dev.nymph.auto.service.RunnerHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The runner's rules, seen as the taps that reach the host (a tap at (n, n) stands for step n). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RunnerHost.ScreenPixels::class])
class ScriptRunnerRulesTest {

    /**
     * A fresh host for each test, because JUnit builds a new instance for every test method; the
     * host's screen starts filled with RunnerHost.GRAY.
     */
    private val h = RunnerHost()
    /**
     * PX units make the gesture land exactly at (n, n), so tap(50) shows up as 50, and waitMs = 0
     * keeps the runner from sleeping after each tap.
     */
    private fun tap(n: Int, label: String = "", condition: Condition? = null) = Action(type = ActionType.TAP,
        unit = CoordUnit.PX, x = n.toDouble(), y = n.toDouble(), label = label, waitMs = 0, condition = condition)
    /**
     * Reduces each gesture to the x of its first stroke's first point, which is n for every tap
     * built by tap().
     */
    private fun run(script: Script) = h.run(script).map { it.at.first }

    @Test fun listenersWrapOuterFirstAndUnwindInnerFirst() {
        val own = Listeners(beforeAction = listOf(tap(11)), onActionOk = listOf(tap(13)), afterAction = listOf(tap(12)),
            beforeConditionCheck = listOf(tap(14)), onConditionFail = listOf(tap(15)))
        val script = Listeners(beforeScript = listOf(tap(1)), beforeList = listOf(tap(2)), beforeAction = listOf(tap(3)),
            onActionOk = listOf(tap(4)), onActionFail = listOf(tap(5)), afterAction = listOf(tap(6)),
            afterList = listOf(tap(7)), afterScript = listOf(tap(8)), onConditionFail = listOf(tap(9)))
        // At zero percent this condition never holds, so step 51 is skipped and its failure
        // listeners fire instead.
        val never = Condition(kind = ConditionKind.RANDOM, randomPercent = 0)
        // A node click that finds nothing, so it fails; it has no listeners of its own, so only
        // the script's onActionFail (5) fires between 3 and 6.
        val missing = Action(type = ActionType.CLICK_NODE, nodeText = "不存在", waitMs = 0)
        // Trace: 1 and 2 open the script and the list. Around step 50 the script's beforeAction 3
        // runs before the step's own 11, and on the way out the step's own 13 and 12 run before
        // the script's 4 and 6. Step 51 fires 14 only because it has a condition, then its own 15
        // before the script's 9, and it taps nothing. The closing 7 and 8 follow the failing node
        // click.
        assertEquals(listOf(1, 2, 3, 11, 50, 13, 4, 12, 6, 3, 11, 14, 15, 9, 12, 6, 3, 5, 6, 7, 8), run(Script(
            name = "监听", listeners = script,
            actions = listOf(tap(50).copy(listeners = own), tap(51, condition = never).copy(listeners = own), missing))))
    }

    @Test fun loopPolicyRepeatsRoundsAndTimes() {
        // repeatCount 2 runs the list twice. In each round timesExp "vars.n" reads n = 3 and wins
        // over times = 2, so step 2 taps three times: 1, 2, 2, 2, and the same again.
        assertEquals(listOf(1, 2, 2, 2, 1, 2, 2, 2), run(Script(name = "轮次", repeatCount = 2,
            variables = listOf(VariableDef("n", type = VarType.NUMBER, value = "3")),
            actions = listOf(tap(1), tap(2).copy(times = 2, timesExp = "vars.n", gapMs = 0)))))
        // Out-of-range counts are normalized: a negative repeat count runs once.
        assertEquals(listOf(1), run(Script(name = "负数", repeatCount = -5, actions = listOf(tap(1)))))
    }

    @Test fun gotoJumpsBackwardOutOfGroupsAndReportsAMissingLabel() {
        // RUN_COUNT with limit 2 lets the backward GOTO fire on its first two checks only, so step
        // 1 runs three times before the third check falls through.
        val again = Condition(kind = ConditionKind.RUN_COUNT, runCountLimit = 2)
        val group = Action(type = ActionType.RUN_ACTIONS, waitMs = 0, children = listOf(
            tap(3), Action(type = ActionType.GOTO, label = "尾", waitMs = 0), tap(4)))
        // After the loop, the unknown label is skipped. Inside the group, GOTO "尾" leaves the
        // group and also passes over tap(5), so 4 and 5 never run: 1, 1, 1, 3, 9.
        assertEquals(listOf(1, 1, 1, 3, 9), run(Script(name = "跳转", actions = listOf(
            tap(1, label = "头"),
            Action(type = ActionType.GOTO, label = "头", waitMs = 0, condition = again),
            Action(type = ActionType.GOTO, label = "无此标签", waitMs = 0),
            group, tap(5), tap(9, label = "尾")))))
        // A missing target is reported in the run log, and the run keeps going.
        assertTrue(h.log().any { "跳转目标「无此标签」不存在" in it })
    }

    @Test fun conditionsInvertCombineAbortAndConsent() {
        // Red at full similarity against the all-gray screen, so this condition is false.
        val red = Condition(kind = ConditionKind.APPEAR_COLOR, color = 0xFFFF0000, colorSimilarity = 100)
        val gray = red.copy(color = RunnerHost.GRAY.toLong())
        // At 100 percent this condition always holds.
        val always = Condition(kind = ConditionKind.RANDOM, randomPercent = 100)
        // Combine.N takes its count from runCountLimit. Here two of red (false), gray (true) and
        // always (true) hold, so it passes, while the ALL copy below fails.
        val twoOf = Condition(kind = ConditionKind.COMBINE, combine = Combine.N, runCountLimit = 2, children = listOf(red, gray, always))
        // Trace: 1 is skipped (no red), 2 runs through invert, 3 runs (two of three), 4 is skipped
        // (ALL), and 5 runs (gray). The ABORT whose gray child holds then ends the run, so neither
        // 6 nor 7 taps.
        assertEquals(listOf(2, 3, 5), run(Script(name = "条件", actions = listOf(
            tap(1, condition = red), tap(2, condition = red.copy(invert = true)), tap(3, condition = twoOf),
            tap(4, condition = twoOf.copy(combine = Combine.ALL)), tap(5, condition = gray),
            tap(6, condition = Condition(kind = ConditionKind.ABORT, children = listOf(gray))), tap(7)))))

        // The script's abort condition stops the run before the next step.
        assertEquals(emptyList<Int>(), run(Script(name = "中止", abortCondition = gray, actions = listOf(tap(1)))))

        // RUN_JS runs only with consent; a denied step fails and the script goes on.
        val grants = ScriptGrants(File(h.app.filesDir, "grants"))
        // The step's own onActionFail tap(8) makes a failed JS step visible as 8.
        val js = Action(type = ActionType.RUN_JS, jsCode = "1", waitMs = 0, listeners = Listeners(onActionFail = listOf(tap(8))))
        // The grant is stored under the same string as the script's name, and both runs below pick
        // it up.
        grants.persist("JS", ScriptGrant.DENY_ALWAYS)
        assertEquals(listOf(8, 1), run(Script(name = "JS", actions = listOf(js, tap(1)))))
        grants.persist("JS", ScriptGrant.ALLOW_ALWAYS)
        // Allowed, the JS step succeeds, so 8 never appears.
        assertEquals(listOf(1), run(Script(name = "JS", actions = listOf(js, tap(1)))))
        // JS the app asks no consent for (a script listener's) runs.
        val setN = Action(type = ActionType.RUN_JS, jsCode = "vars.n = 4", waitMs = 0)
        // The condition sees vars.n = 4, set by the listener before the first step, so tap(1)
        // runs.
        assertEquals(listOf(1), run(Script(name = "监听 JS", listeners = Listeners(beforeScript = listOf(setN)),
            actions = listOf(tap(1, condition = Condition(kind = ConditionKind.JS_EXPR, jsExpr = "vars.n > 3"))))))
    }
}
