/*
 * Groups the actions attached to ten event hooks in one serializable value, where any list not
 * given defaults to empty, and all() flattens every hook into a single list in a fixed order.
 */
package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

/** Lists of actions attached to action, list, script and condition-check events. */
@Serializable
data class Listeners(
    val beforeAction: List<Action> = emptyList(),
    val afterAction: List<Action> = emptyList(),
    val onActionFail: List<Action> = emptyList(),
    val onActionOk: List<Action> = emptyList(),
    val beforeList: List<Action> = emptyList(),
    val afterList: List<Action> = emptyList(),
    val beforeScript: List<Action> = emptyList(),
    val afterScript: List<Action> = emptyList(),
    val beforeConditionCheck: List<Action> = emptyList(),
    val onConditionFail: List<Action> = emptyList(),
) {
    /**
     * Joins the ten lists in declaration order into a new list and keeps duplicates, so an action
     * on two hooks appears twice. For example, one beforeAction and two onConditionFail actions
     * give three entries, beforeAction first.
     */
    fun all(): List<Action> =
        beforeAction + afterAction + onActionFail + onActionOk + beforeList +
            afterList + beforeScript + afterScript + beforeConditionCheck + onConditionFail
}
