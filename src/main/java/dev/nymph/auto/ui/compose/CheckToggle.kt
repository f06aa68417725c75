/*
 * Toggle callback that adds or removes its index by assigning a new set to the shared state.
 */
package dev.nymph.auto.ui.compose

import androidx.compose.runtime.MutableState

/** 勾选切换。 */
internal class CheckToggle(private val index: Int, private val checked: MutableState<Set<Int>>): (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        checked.value = if (on) checked.value + index else checked.value - index
    }
}
