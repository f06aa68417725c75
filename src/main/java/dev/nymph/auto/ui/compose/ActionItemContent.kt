/*
 * Renders one row of the action list and builds its four handlers. Each handler is an object
 * holding the shared list, undo and redo stacks and script state. Each is memoized with remember,
 * so recomposition reuses it until its keys change. ActionItemRow receives the handlers along with
 * the row's position and the list total.
 */
package dev.nymph.auto.ui.compose

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.Script

import java.util.ArrayList

@Composable
internal fun ActionListItem(
	index: Int,
	action: Action,
	actions: SnapshotStateList<Action>,
	undoStack: ArrayList<Script>,
	context: Context,
	redoStack: ArrayList<Script>,
	draft: MutableState<Action?>,
	editingIndex: MutableIntState,
	scriptBase: MutableState<Script>,
	name: MutableState<String>,
	historyVer: MutableIntState,
) {
	// Read during composition, so a size change in the snapshot list recomposes this row with a
	// fresh total.
	val totalActions = actions.size
	// Keyed on action and index, so a replaced or moved item opens the current action at its
	// current position.
	val onEdit = remember(action, index) {
		EditActionCallback(
			action,
			index,
			draft,
			editingIndex
		)
	}
	// Index is a key because deletes and moves shift rows, and each callback must act on the row's
	// present position.
	val onDelete = remember(undoStack, context, redoStack, index) {
		DeleteActionCallback(
			undoStack,
			redoStack,
			context,
			actions,
			scriptBase,
			name,
			historyVer,
			index
		)
	}
	val onMoveUp = remember(index, undoStack, context, redoStack) {
		MoveUpCallback(
			index,
			actions,
			undoStack,
			redoStack,
			context,
			scriptBase,
			name,
			historyVer
		)
	}
	val onMoveDown = remember(undoStack, index, context, redoStack) {
		MoveDownCallback(
			index,
			actions,
			undoStack,
			redoStack,
			context,
			scriptBase,
			name,
			historyVer
		)
	}
	ActionItemRow(
		index = index,
		total = totalActions,
		action = action,
		onEdit = onEdit,
		onDelete = onDelete,
		onUp = onMoveUp,
		onDown = onMoveDown,
	)
}
