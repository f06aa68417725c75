/*
 * Wraps the delete callback so that calling it passes this item's name.
 */
package dev.nymph.auto.ui.compose

internal class ScriptDeleteAction(private val onDelete: (String) -> Unit, private val item: ScriptUi) : () -> Unit {
    override fun invoke() = onDelete(item.name)
}
