package dev.nymph.auto.ui

/** Tries each provider in order, returning the first non-null snap. */
class CompositeSnapProvider(private vararg val providers: SnapProvider) : SnapProvider {
    /**
     * Earlier providers take priority. With no providers, this always returns null.
     */
    override fun snap(xPx: Int, yPx: Int): Pair<Int, Int>? {
        for (p in providers) {
            val result = p.snap(xPx, yPx)
            if (result != null) return result
        }
        return null
    }
}
