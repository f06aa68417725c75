/*
 * Adapts a two-argument key function to an index-only key lookup over items.
 */
package dev.nymph.auto.ui.compose

/** 按下标和对应条目计算列表项的键。 */
class ItemsIndexedKey(private val key: (Int, Any) -> Any, private val items: List<Any>): (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
