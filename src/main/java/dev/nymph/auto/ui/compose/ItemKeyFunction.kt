/*
 * Adapts a (position, item) key function to a position-only key lookup.
 */
package dev.nymph.auto.ui.compose

class ItemKeyFunction(
	private val key: (Int, Any?) -> Any,
	private val items: List<Any?>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any = key(index, items[index])
}
