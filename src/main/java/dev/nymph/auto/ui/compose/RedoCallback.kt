/*
 * Wraps performRedo as a no-argument callback bound to the editor's shared stacks and script
 * state.
 */
package dev.nymph.auto.ui.compose

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.Script

import java.util.ArrayList

internal class RedoCallback(
	private val redoStack: ArrayList<Script>,
	private val undoStack: ArrayList<Script>,
	private val context: Context,
	private val actions: SnapshotStateList<Action>,
	private val scriptBase: MutableState<Script>,
	private val name: MutableState<String>,
	private val historyVer: MutableIntState,
) : () -> Unit {
	override fun invoke() {
		// The constructor takes the redo stack first, but performRedo takes the undo stack first,
		// so the two are swapped here to match.
		performRedo(
			undoStack,
			redoStack,
			context,
			actions,
			scriptBase,
			name,
			historyVer,
		)
	}
}
