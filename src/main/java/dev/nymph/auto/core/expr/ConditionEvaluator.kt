/*
 * Decides whether a Condition holds according to its kind. The kinds are a random percentage draw,
 * a boolean expression run through the injected ExprEngine, a run-count limit read through the
 * caller's callback, or a recursive combination of child conditions. Any other kind yields false.
 */
package dev.nymph.auto.core.expr

import dev.nymph.auto.core.model.Combine
import dev.nymph.auto.core.model.Condition
import dev.nymph.auto.core.model.ConditionKind
import kotlin.random.Random

/**
 * 条件评估。运行次数由 [runCount] 回调按 [runCountKey] 提供。
 */
class ConditionEvaluator(private val engine: ExprEngine) {
    fun eval(
        cond: Condition,
        vars: Map<String, Any?>,
        runCount: (key: String) -> Int,
        runCountKey: String = "",
    ): Boolean = when (cond.kind) {
        // The percent is clamped to 0..100 and the draw is 0..99, so 30 passes on draws 0..29, 0
        // never passes and 100 always does.
        ConditionKind.RANDOM -> Random.nextInt(0, 100) < cond.randomPercent.coerceIn(0, 100)
        // Any exception from the engine counts as false.
        ConditionKind.JS_EXPR -> runCatching { engine.evalBool(cond.jsExpr, vars) }.getOrDefault(false)
        ConditionKind.RUN_COUNT -> runCount(runCountKey) < cond.runCountLimit
        ConditionKind.COMBINE -> {
            val results = cond.children.map { eval(it, vars, runCount, runCountKey) }
            when (cond.combine) {
                Combine.ALL -> results.all { it }
                Combine.ANY -> results.any { it }
                // runCountLimit is reused here as the minimum number of true children. For
                // example, limit 2 with [true, false, true] passes.
                Combine.N -> results.count { it } >= cond.runCountLimit
            }
        }
        else -> false
    }
}
