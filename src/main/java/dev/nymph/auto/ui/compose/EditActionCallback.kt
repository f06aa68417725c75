/*
 * Opens an action for editing by storing it as the draft and recording its list position in
 * editingIndex.
 */
package dev.nymph.auto.ui.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import dev.nymph.auto.core.model.Action

internal class EditActionCallback(
	private val action: Action,
	private val index: Int,
	private val draft: MutableState<Action?>,
	private val editingIndex: MutableIntState,
) : () -> Unit {
	override fun invoke() {
		setDraft(draft, action)
		setEditingIndex(editingIndex, index)
	}
}
