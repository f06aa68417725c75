/*
 * Supplies the content for each index of a lazy list of scripts. It looks up the item at that
 * index and turns each callback that takes a name into a no-argument action bound to that item. It
 * then passes all of these to ScriptCard. Each action is remembered with the callback and the item
 * as keys, so recompositions reuse it until either one changes.
 */
package dev.nymph.auto.ui.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Renders one script card, with each callback bound to the item's name.
class ScriptItemContent(
    private val items: List<ScriptUi>,
    private val onRun: (String) -> Unit,
    private val onEdit: (String) -> Unit,
    private val onFloatEdit: (String) -> Unit,
    private val onHistory: (String) -> Unit,
    private val onShare: (String) -> Unit,
    private val onDelete: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        // Because the item is a key, an unequal ScriptUi at this index gets a fresh action bound
        // to the new name.
        val onRun = remember(onRun, item) { ScriptRunAction(onRun, item) }
        val onEdit = remember(onEdit, item) { ScriptEditAction(onEdit, item) }
        val onFloatEdit = remember(onFloatEdit, item) { ScriptFloatEditAction(onFloatEdit, item) }
        val onHistory = remember(onHistory, item) { ScriptHistoryAction(onHistory, item) }
        val onShare = remember(onShare, item) { ScriptShareAction(onShare, item) }
        val onDelete = remember(onDelete, item) { ScriptDeleteAction(onDelete, item) }
        // The arguments are positional, so their order must match ScriptCard's parameters.
        ScriptCard(
            item,
            onRun,
            onEdit,
            onFloatEdit,
            onHistory,
            onShare,
            onDelete,
        )
    }
}
