/*
 * Turns a list index into a key by passing the item at that index to key.
 */
package dev.nymph.auto.ui.compose

class ScriptItemKey(private val key: (Any?) -> Any, private val items: List<ScriptUi>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
