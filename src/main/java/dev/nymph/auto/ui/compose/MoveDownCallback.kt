/*
 * Moves one action a step later in the list, recording an undo step first.
 */
package dev.nymph.auto.ui.compose

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.Script

import java.util.ArrayList

internal class MoveDownCallback(
	private val index: Int,
	private val actions: SnapshotStateList<Action>,
	private val undoStack: ArrayList<Script>,
	private val redoStack: ArrayList<Script>,
	private val context: Context,
	private val scriptBase: MutableState<Script>,
	private val name: MutableState<String>,
	private val historyVer: MutableIntState,
) : () -> Unit {
	override fun invoke() {
		// The last item, at size - 1, has no successor, so nothing is recorded or moved.
		if (index < actions.size - 1) {
			pushUndo(
				undoStack,
				redoStack,
				context,
				actions,
				scriptBase,
				name,
				historyVer,
			)
			// Example: for [A,B,C,D,E] at index 2, removal gives [A,B,D,E] and insertion at 3
			// gives [A,B,D,C,E], swapping C and D.
			actions.add(index + 1, actions.removeAt(index))
		}
	}
}
