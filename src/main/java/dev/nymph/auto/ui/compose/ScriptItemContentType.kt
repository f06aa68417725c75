/*
 * Turns a list index into a content type by passing the item at that index to contentType.
 */
package dev.nymph.auto.ui.compose

class ScriptItemContentType(private val contentType: (Any?) -> Any?, private val items: List<ScriptUi>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
