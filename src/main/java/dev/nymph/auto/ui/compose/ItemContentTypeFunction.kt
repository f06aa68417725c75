package dev.nymph.auto.ui.compose

// Reads the item but always reports no content type.
class ItemContentTypeFunction(
	private val items: List<Any?>,
) : (Int) -> Any? {
	/**
	 * This still indexes items, so an out-of-range index throws.
	 */
	override fun invoke(index: Int): Any? = items[index]?.let { _ -> null }
}
