/*
 * Wraps the float-edit callback so that calling it passes this item's name.
 */
package dev.nymph.auto.ui.compose

internal class ScriptFloatEditAction(private val onFloatEdit: (String) -> Unit, private val item: ScriptUi) : () -> Unit {
    override fun invoke() = onFloatEdit(item.name)
}
