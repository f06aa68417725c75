/*
 * Returns null for every index, though items[index] still throws when out of range.
 */
package dev.nymph.auto.ui.compose

/** 列表项的内容类型：一律为 null。 */
class ItemsIndexedContentType(private val items: List<Any>): (Int) -> Any? {
    override fun invoke(index: Int): Any? { items[index]; return null }
}
