package dev.nymph.auto.core.editor

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Condition
import dev.nymph.auto.core.model.ConditionKind
import dev.nymph.auto.core.model.Listeners
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.model.Script

/**
 * "ROI all targets" — pure, recursive region assignment.
 *
 * [mapAction] walks nested actions, their conditions and listener buckets
 * ([mapListeners]/[mapActions]); [mapCondition] walks condition subtrees.
 * Structure is preserved — ONLY the `region` field of targeted nodes is replaced.
 */
object RoiApplier {

    /** Action types whose region is replaced. */
    private val ROI_ACTIONS: Set<ActionType> = setOf(
        ActionType.CLICK_IMAGE, ActionType.CLICK_COLOR,
        ActionType.CLICK_TEXT, ActionType.CLICK_AI, ActionType.CLICK_NODE,
    )
    /**
     * ABORT is a target, so an ABORT-kind Script.abortCondition gets the new region as well.
     */
    private val ROI_CONDITIONS: Set<ConditionKind> = setOf(
        ConditionKind.APPEAR_IMAGE, ConditionKind.APPEAR_TEXT,
        ConditionKind.APPEAR_COLOR, ConditionKind.APPEAR_NODE, ConditionKind.APPEAR_AI,
        ConditionKind.ABORT,
    )

    /** Whether [type] is a ROI target. */
    fun isRoiTarget(type: ActionType): Boolean = type in ROI_ACTIONS

    /**
     * True iff [region] carries something worth overwriting — i.e. it is NOT
     * the untouched default full-screen region: an expr or a non-default pct bound.
     */
    fun hasExplicitRegion(region: Region): Boolean =
        region.expr.isNotBlank() ||
            region.leftPct > 0.0 ||
            region.topPct > 0.0 ||
            region.rightPct < 100.0 ||
            region.bottomPct < 100.0

    /**
     * Replace [region] on every ROI-target action and condition in [script] (actions,
     * each listener bucket, recursively, and the script's [Script.abortCondition]).
     *
     * Returns the new script plus the number of nodes rewritten. A script with no
     * ROI targets is returned unchanged (count 0).
     */
    fun apply(script: Script, region: Region): Pair<Script, Int> {
        // One counter is shared by all three walks; each target visited bumps it exactly once.
        var count = 0
        val actions = script.actions.map { mapAction(it, region) { count++ } }
        val listeners = mapListeners(script.listeners) { mapAction(it, region) { count++ } }
        val abort = script.abortCondition?.let { mapCondition(it, region) { count++ } }
        // With no targets, the original script instance is returned and the mapped copies are
        // dropped.
        if (count == 0) return script to 0
        return script.copy(actions = actions, listeners = listeners, abortCondition = abort) to count
    }

    /**
     * Recursively replace [region] on a ROI-kind condition and every descendant of
     * [condition]. Non-ROI nodes keep their region but their subtree is still walked
     * (a child may be a ROI kind).
     */
    private fun mapCondition(
        condition: Condition,
        region: Region,
        bump: () -> Unit,
    ): Condition {
        // The region is replaced without checking hasExplicitRegion, so the default full-screen
        // region is overwritten too.
        val isTarget = condition.kind in ROI_CONDITIONS
        if (isTarget) bump()
        val newRegion = if (isTarget) region else condition.region
        // An empty child list is kept by reference; a non-empty one is always mapped into a new
        // list, so its owner is copied.
        val newChildren = if (condition.children.isEmpty()) condition.children else
            condition.children.map { mapCondition(it, region, bump) }
        // A non-target leaf comes back as the same instance.
        return if (isTarget || newChildren !== condition.children)
            condition.copy(region = newRegion, children = newChildren)
        else condition
    }

    /**
     * Recursively replace [region] on [action], its nested [Action.children], its
     * own [Action.condition]/[Action.postCondition] subtrees, and every listener
     * bucket. Non-targets keep their region but still recurse into structure.
     */
    private fun mapAction(
        action: Action,
        region: Region,
        bump: () -> Unit,
    ): Action {
        // Bump happens before the subtree walk, so this node is counted ahead of its descendants.
        val isTarget = isRoiTarget(action.type)
        if (isTarget) bump()
        val newRegion = if (isTarget) region else action.region
        val newChildren = if (action.children.isEmpty()) action.children else
            action.children.map { mapAction(it, region, bump) }
        // Targets inside condition and postCondition subtrees count toward the total returned by
        // apply.
        val newCondition = action.condition?.let { mapCondition(it, region, bump) }
        val newPostCondition = action.postCondition?.let { mapCondition(it, region, bump) }
        val newListeners = mapListeners(action.listeners) { mapAction(it, region, bump) }
        // Only rebuild (copy) when a field reference changed.
        val changed = isTarget ||
            newChildren !== action.children ||
            newCondition !== action.condition ||
            newPostCondition !== action.postCondition ||
            newListeners !== action.listeners
        // copy keeps every field not listed here, including type.
        return if (!changed) action else action.copy(
            region = newRegion,
            children = newChildren,
            listeners = newListeners,
            condition = newCondition,
            postCondition = newPostCondition,
        )
    }

    /** Apply [map] to every action in one listener bucket; an empty bucket is returned as is. */
    private fun mapActions(l: List<Action>, map: (Action) -> Action): List<Action> =
        if (l.isEmpty()) l else l.map(map)

    /** Apply [map] to every action in every listener bucket. */
    private fun mapListeners(l: Listeners, map: (Action) -> Action): Listeners =
        Listeners(
            beforeAction = mapActions(l.beforeAction, map),
            afterAction = mapActions(l.afterAction, map),
            onActionFail = mapActions(l.onActionFail, map),
            onActionOk = mapActions(l.onActionOk, map),
            beforeList = mapActions(l.beforeList, map),
            afterList = mapActions(l.afterList, map),
            beforeScript = mapActions(l.beforeScript, map),
            afterScript = mapActions(l.afterScript, map),
            beforeConditionCheck = mapActions(l.beforeConditionCheck, map),
            onConditionFail = mapActions(l.onConditionFail, map),
        )

    /**
     * How many region targets [script] has — every ROI-target action PLUS every
     * ROI_CONDITIONS condition kind — counted over the same structure [apply] walks.
     */
    fun countTargets(script: Script): Int {
        // Counts the tree without rebuilding it; the region argument plays no part.
        fun cond(c: Condition): Int {
            var n = if (c.kind in ROI_CONDITIONS) 1 else 0
            for (ch in c.children) n += cond(ch)
            return n
        }
        fun act(a: Action): Int {
            var n = (if (isRoiTarget(a.type)) 1 else 0) +
                (a.condition?.let { cond(it) } ?: 0) +
                (a.postCondition?.let { cond(it) } ?: 0)
            for (ch in a.children) n += act(ch)
            // Listener actions are counted with the same rules as nested children, recursively.
            for (ch in a.listeners.all()) n += act(ch)
            return n
        }
        // Example: a CLICK_IMAGE action whose condition is APPEAR_TEXT with one APPEAR_COLOR child
        // gives 1 + 1 + 1 = 3.
        return script.actions.sumOf { act(it) } +
            script.listeners.all().sumOf { act(it) } +
            (script.abortCondition?.let { cond(it) } ?: 0)
    }
}
