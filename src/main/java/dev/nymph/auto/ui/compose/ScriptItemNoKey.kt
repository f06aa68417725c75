package dev.nymph.auto.ui.compose

// Default content type: every item maps to null.
object ScriptItemNoKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type allows null as the only result.
     */
    override fun invoke(it: Any?): Nothing? = null
}
