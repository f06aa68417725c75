/*
 * Wraps performUndo as a no-argument callback over the same undo and redo stacks, action list,
 * script base, name and history counter that the edit callbacks use.
 */
package dev.nymph.auto.ui.compose

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.Script

import java.util.ArrayList

internal class UndoCallback(
	private val undoStack: ArrayList<Script>,
	private val redoStack: ArrayList<Script>,
	private val context: Context,
	private val actions: SnapshotStateList<Action>,
	private val scriptBase: MutableState<Script>,
	private val name: MutableState<String>,
	private val historyVer: MutableIntState,
) : () -> Unit {
	/**
	 * The undo stack goes first here, as performUndo and performRedo both take it.
	 */
	override fun invoke() {
		// Arguments pass in constructor order, with no reordering, unlike in RedoCallback.
		performUndo(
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
