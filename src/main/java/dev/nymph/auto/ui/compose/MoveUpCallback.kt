/*
 * Moves one action a step earlier in the list, recording an undo step first.
 */
package dev.nymph.auto.ui.compose

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.Script

import java.util.ArrayList

internal class MoveUpCallback(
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
		// Index 0 has nothing before it, so the first item is left alone and no undo step is
		// pushed.
		if (index > 0) {
			pushUndo(
				undoStack,
				redoStack,
				context,
				actions,
				scriptBase,
				name,
				historyVer,
			)
			// Example: for [A,B,C] at index 2, removal gives [A,B] and insertion at 1 gives
			// [A,C,B], swapping B and C.
			actions.add(index - 1, actions.removeAt(index))
		}
	}
}
