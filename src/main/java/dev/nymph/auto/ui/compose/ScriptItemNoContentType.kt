package dev.nymph.auto.ui.compose

// Default content type: every item maps to null.
object ScriptItemNoContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type allows null as the only result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
