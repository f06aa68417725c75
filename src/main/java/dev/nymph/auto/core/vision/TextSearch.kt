package dev.nymph.auto.core.vision

/**
 * OCR-box text matching. A box matches when its text contains [query] (case-SENSITIVE) or — with [regex] — matches it
 * in FULL as a regex (`Regex.matches`, so the pattern must cover the whole box text). Ties → topmost, then leftmost,
 * then shortest text. A malformed regex matches nothing (never throws).
 */
object TextSearch {
    fun matchBest(query: String, regex: Boolean, boxes: List<TextBox>): TextBox? {
        // An empty query is rejected because contains("") would match every box.
        if (query.isEmpty() || boxes.isEmpty()) return null
        val re = if (regex) runCatching { Regex(query) }.getOrNull() ?: return null else null
        // Ties are ordered by smallest cy, then smallest cx, then shortest text.
        return boxes.filter { b -> if (re != null) re.matches(b.text) else b.text.contains(query) }
            .minWithOrNull(compareBy({ it.cy }, { it.cx }, { it.text.length }))
    }

    /** True if any box matches. Same matching as [matchBest] (substring or full-match regex — case-SENSITIVE). */
    fun anyMatch(query: String, regex: Boolean, boxes: List<TextBox>): Boolean {
        // Same empty-query guard as matchBest, so an empty query returns false instead of matching
        // any box.
        if (query.isEmpty() || boxes.isEmpty()) return false
        val re = if (regex) runCatching { Regex(query) }.getOrNull() ?: return false else null
        return boxes.any { b -> if (re != null) re.matches(b.text) else b.text.contains(query) }
    }
}
