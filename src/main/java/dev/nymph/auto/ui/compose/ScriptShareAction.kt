/*
 * Wraps the share callback so that calling it passes this item's name.
 */
package dev.nymph.auto.ui.compose

internal class ScriptShareAction(private val onShare: (String) -> Unit, private val item: ScriptUi) : () -> Unit {
    override fun invoke() = onShare(item.name)
}
