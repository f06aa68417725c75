/*
 * Wraps the history callback so that calling it passes this item's name.
 */
package dev.nymph.auto.ui.compose

internal class ScriptHistoryAction(private val onHistory: (String) -> Unit, private val item: ScriptUi) : () -> Unit {
    override fun invoke() = onHistory(item.name)
}
