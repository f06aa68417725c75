/*
 * Wraps the run callback so that calling it passes this item's name.
 */
package dev.nymph.auto.ui.compose

internal class ScriptRunAction(private val onRun: (String) -> Unit, private val item: ScriptUi) : () -> Unit {
    override fun invoke() = onRun(item.name)
}
