/*
 * Ranks the ways a recorded event's target could be found again: view id, node label, OCR text,
 * image template and screen coordinate, each with a fixed stability score. candidates gathers
 * every anchor the event supports and sorts them by score, highest first, and best takes the first
 * of that list. Labels that look like counters, clock times, ratios or bare numbers are treated as
 * volatile and skipped.
 */
package dev.nymph.auto.core.recorder

object AnchorSelector {

    private const val MAX_TEXT_LEN = 40

    /**
     * The scores only set the order, and they run from view id down to raw coordinate.
     */
    private const val STABILITY_NODE_ID = 95
    private const val STABILITY_NODE_TEXT = 80
    private const val STABILITY_OCR_TEXT = 65
    private const val STABILITY_TEMPLATE = 45
    private const val STABILITY_COORD = 10

    fun candidates(e: RecordEvent, options: RecordOptions = RecordOptions()): List<Anchor> {
        val list = ArrayList<Anchor>(5)
        val node = e.node

        if (node != null) {
            // Strips the "package:id/" prefix, so "com.x:id/send" becomes "send"; the literal
            // string "null" is rejected.
            val vid = node.viewId.trim().removePrefix(node.packageName + ":id/")
            if (vid.isNotBlank() && vid != "null") {
                list += Anchor(AnchorKind.NODE_ID, STABILITY_NODE_ID, "节点 $vid")
            }
            val label = pickNodeLabel(node)
            if (label.isNotBlank() && !isVolatileLabel(label)) {
                list += Anchor(AnchorKind.NODE_TEXT, STABILITY_NODE_TEXT, "节点文字「${shorten(label)}」")
            }
        }

        val ocr = e.ocrText.trim()
        if (ocr.isNotBlank() && !isVolatileLabel(ocr)) {
            list += Anchor(AnchorKind.OCR_TEXT, STABILITY_OCR_TEXT, "屏幕文字「${shorten(ocr)}」")
        }

        val bounds = node?.bounds
        // A template needs encoded image data plus valid node bounds at least templateMinPx on
        // each side.
        if (e.templateB64.isNotBlank() && bounds != null && bounds.valid &&
            bounds.width >= options.templateMinPx && bounds.height >= options.templateMinPx
        ) {
            list += Anchor(AnchorKind.TEMPLATE, STABILITY_TEMPLATE, "图像模板 ${bounds.width}×${bounds.height}")
        }

        if (e.hasScreen) {
            // Stored as a percentage of the screen, so x=540 on a width of 1080 gives 50.0.
            val xp = pct(e.x, e.screenW)
            val yp = pct(e.y, e.screenH)
            list += Anchor(AnchorKind.COORD, STABILITY_COORD, "坐标 ${"%.1f".format(xp)}% / ${"%.1f".format(yp)}%")
        }

        return list.sortedByDescending { it.stability }
    }

    fun best(e: RecordEvent, options: RecordOptions = RecordOptions()): Anchor? {
        val list = candidates(e, options)
        if (list.isEmpty()) return null
        val top = list.first()
        // COORD has the lowest score, so it is first only when it is the sole candidate, and then
        // no anchor is returned.
        if (!options.allowCoordFallback && top.kind == AnchorKind.COORD) return null
        return top
    }

    fun isVolatileLabel(s: String): Boolean {
        // A blank string returns false here; callers filter out blank strings themselves.
        if (s.isBlank()) return false
        return VOLATILE_PATTERNS.any { it.containsMatchIn(s) }
    }

    /**
     * Matches things like "3之10", "3/10", "12:30", "85%", "99+评论", where the count may change
     * between runs.
     */
    private val VOLATILE_PATTERNS = listOf(
        Regex("""\d+\s*之\s*\d+"""),
        Regex("""\d+\s*/\s*\d+"""),
        Regex("""\d{1,2}:\d{2}"""),
        Regex("""^\s*\d+(?:[.,]\d+)?\s*%?\s*$"""),
        Regex("""\d+\s*\+?\s*(?:万|亿|k|K|条|个|人|次|赞|评论|播放)\s*$"""),
    )

    fun pickNodeLabel(n: RecordNode): String {
        val t = n.text.trim()
        // Text is preferred up to 120 characters; longer text, or "null" in any case, falls back
        // to the content description.
        if (t.isNotEmpty() && t.length <= 120 && !t.equals("null", true)) return t
        val d = n.contentDesc.trim()
        if (d.isNotEmpty() && !d.equals("null", true)) return d
        return ""
    }

    fun shorten(s: String, max: Int = MAX_TEXT_LEN): String =
        if (s.length <= max) s else s.take(max - 1) + "…"

    fun pct(px: Int, total: Int): Double =
        if (total <= 0) 0.0 else (px * 100.0 / total).coerceIn(0.0, 100.0)
}
