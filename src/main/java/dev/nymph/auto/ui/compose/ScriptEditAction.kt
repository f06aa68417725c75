/*
 * Wraps the edit callback so that calling it passes this item's name.
 */
package dev.nymph.auto.ui.compose

internal class ScriptEditAction(private val onEdit: (String) -> Unit, private val item: ScriptUi) : () -> Unit {
    override fun invoke() = onEdit(item.name)
}
