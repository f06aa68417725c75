package dev.nymph.auto.ui.compose

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.Script

import java.util.ArrayList

/**
 * Renders one action row and remembers its four callbacks, rebuilding each only when its keys
 * change.
 */
class ActionItemContent(
	private val items: List<Any?>,
	private val actions: SnapshotStateList<Action>,
	private val undoStack: ArrayList<Script>,
	private val context: Context,
	private val redoStack: ArrayList<Script>,
	private val draftDelegate: MutableState<Action?>,
	private val editingIndexDelegate: MutableIntState,
	private val scriptBaseDelegate: MutableState<Script?>,
	private val nameDelegate: MutableState<String?>,
	private val historyVerDelegate: MutableIntState,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
	override fun invoke(
		scope: LazyItemScope,
		index: Int,
		composer: Composer,
		changed: Int,
	) {
		// Change flags: bits 6 track the item scope, bits 48 track the index.
		var dirty = changed
		sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
		// When the scope's flag bits are unset, ask the composer: 4 means changed, 2 means
		// unchanged.
		if (changed and 6 == 0) {
			dirty = changed or if (composer.changed(scope)) 4 else 2
		}
		// The index gets the same treatment one field higher: 32 means changed, 16 means
		// unchanged.
		if (changed and 48 == 0) {
			dirty = dirty or composer.changed(index).let { indexChanged ->
					if (indexChanged) 32 else 16
				}
		}
		// The body may be skipped only when the masked flags equal 146, for example 2 + 16 + 128.
		if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
			if (isTraceInProgress()) {
				traceEventStart(
					2039820996,
					dirty,
					-1,
					"androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
				)
			}
			// Throws ClassCastException if the item at this index is not an Action.
			val action = items[index] as Action
			composer.startReplaceGroup(1159002916)
			sourceInformation(
				composer,
				"CN(i,a)*437@17706L31,438@17770L35,439@17834L193,445@18058L208,433@17557L728:EditorScreen.kt#14qj7a",
			)
			// The size is read during composition. MoveDownCallback reads the size again when
			// invoked.
			val totalActions = actions.size
			sourceInformationMarkerStart(
				composer,
				314485926,
				"CC(remember):EditorScreen.kt#9igjgp",
			)
			// Non-short-circuit `or` makes every changed check run on each pass, so each stored
			// comparison value stays current.
			var invalid =
				composer.changedInstance(action) or (dirty and 112 xor 48 > 32 && composer.changed(index) || dirty and 48 == 32)
			var remembered = composer.rememberedValue()
			// Empty means nothing has been remembered at this slot yet, for example on the first
			// composition.
			if (invalid || remembered == Composer.Companion.Empty) {
				val emptyFunction = EditActionCallback(
					action,
					index,
					draftDelegate,
					editingIndexDelegate
				)
				composer.updateRememberedValue(emptyFunction)
				remembered = emptyFunction
			}
			val onEdit = remembered as Function0<Unit>
			sourceInformationMarkerEnd(composer)
			sourceInformationMarkerStart(
				composer,
				314487978,
				"CC(remember):EditorScreen.kt#9igjgp",
			)
			// Delete is keyed on the stacks, context and index. Actions and the state delegates
			// are not keys.
			invalid = composer.changedInstance(undoStack) or composer.changedInstance(context) or composer.changedInstance(
					redoStack
				) or
				(dirty and 112 xor 48 > 32 && composer.changed(index) ||
				dirty and 48 == 32)
			remembered = composer.rememberedValue()
			remembered = if (invalid || remembered == Composer.Companion.Empty) {
				val emptyFunction = DeleteActionCallback(
					undoStack,
					redoStack,
					context,
					actions,
					scriptBaseDelegate,
					nameDelegate,
					historyVerDelegate,
					index
				)
				composer.updateRememberedValue(emptyFunction)
				emptyFunction
			} else {
				remembered
			}
			val onDelete = remembered as Function0<Unit>
			sourceInformationMarkerEnd(composer)
			sourceInformationMarkerStart(
				composer,
				314490184,
				"CC(remember):EditorScreen.kt#9igjgp",
			)
			// Move up uses the same keys as delete.
			invalid = (dirty and 112 xor 48 > 32 && composer.changed(index) ||
				dirty and 48 == 32) or
				composer.changedInstance(undoStack) or composer.changedInstance(context) or composer.changedInstance(
					redoStack
				)
			remembered = composer.rememberedValue()
			remembered = if (invalid || remembered == Composer.Companion.Empty) {
				val emptyFunction = MoveUpCallback(
					index,
					actions,
					undoStack,
					redoStack,
					context,
					scriptBaseDelegate,
					nameDelegate,
					historyVerDelegate
				)
				composer.updateRememberedValue(emptyFunction)
				emptyFunction
			} else {
				remembered
			}
			val onMoveUp = remembered as Function0<Unit>
			sourceInformationMarkerEnd(composer)
			sourceInformationMarkerStart(
				composer,
				314497367,
				"CC(remember):EditorScreen.kt#9igjgp",
			)
			// The index check is computed first, then combined with the same keys as move up.
			invalid =
				dirty and 112 xor 48 > 32 && composer.changed(index) || dirty and 48 == 32
			invalid =
				composer.changedInstance(undoStack) or invalid or composer.changedInstance(
					context
				) or
						composer.changedInstance(redoStack)
			remembered = composer.rememberedValue()
			remembered = if (invalid || remembered == Composer.Companion.Empty) {
				val emptyFunction =
					MoveDownCallback(
						index,
						actions,
						undoStack,
						redoStack,
						context,
						scriptBaseDelegate,
						nameDelegate,
						historyVerDelegate
					)
				composer.updateRememberedValue(emptyFunction)
				emptyFunction
			} else {
				remembered
			}
			val onMoveDown = remembered as Function0<Unit>
			sourceInformationMarkerEnd(composer)
			// Shifting by 3 drops the scope field. The index flags then land in bits 1 to 3, for
			// example 32 shr 3 = 4.
			val i = dirty shr 3
			ActionItemRow(
				index = index,
				totalActions = totalActions,
				action = action,
				onEdit = onEdit,
				onDelete = onDelete,
				onMoveUp = onMoveUp,
				onMoveDown = onMoveDown,
				`$composer` = composer,
				`$changed` = i and 14,
			)
			composer.endReplaceGroup()
			if (isTraceInProgress()) {
				traceEventEnd()
			}
		} else {
			// Nothing relevant changed, so the existing row is kept.
			composer.skipToGroupEnd()
		}
	}
}
