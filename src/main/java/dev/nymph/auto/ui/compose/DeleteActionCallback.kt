/*
 * Deletes one action from the editable list as a single undoable step, handing pushUndo the list
 * and script state before the element goes.
 */
package dev.nymph.auto.ui.compose

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.Script

import java.util.ArrayList

internal class DeleteActionCallback(
	private val undoStack: ArrayList<Script>,
	private val redoStack: ArrayList<Script>,
	private val context: Context,
	private val actions: SnapshotStateList<Action>,
	private val scriptBase: MutableState<Script>,
	private val name: MutableState<String>,
	private val historyVer: MutableIntState,
	private val index: Int,
) : () -> Unit {
	override fun invoke() {
		pushUndo(
			undoStack,
			redoStack,
			context,
			actions,
			scriptBase,
			name,
			historyVer,
		)
		// Removal comes after pushUndo, so it sees the list still holding the action. An index
		// outside 0 until size throws.
		actions.removeAt(index)
	}
}
