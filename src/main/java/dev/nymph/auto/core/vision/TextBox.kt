package dev.nymph.auto.core.vision

/** A recognized text box. [cx],[cy] are its center. */
data class TextBox(val text: String, val cx: Int, val cy: Int)
