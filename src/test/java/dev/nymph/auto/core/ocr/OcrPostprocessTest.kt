/*
 * Checks the OCR postprocess helpers with small hand-built inputs: loading the key list, greedy
 * CTC decoding, grouping a probability map into boxes, and flattening a nested array into values
 * plus a shape.
 */
package dev.nymph.auto.core.ocr

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class OcrPostprocessTest {
    @Test fun decodesTextAndBoxes() {
        // "\r" is stripped and trailing empty lines are dropped, while an inner empty line and a
        // space-only line stay as keys.
        val keys = OcrPostprocess.loadKeys("a\r\n\nb\n \n\n")
        assertEquals(listOf("a", "", "b", " "), keys)
        // classes: 0 blank, 1 a, 2 "", 3 b, 4 " "; per step argmax
        val best = intArrayOf(1, 1, 0, 1, 3, 4, 2, 3, 3)
        // One-hot logits, five classes per step, so each step's argmax is the class listed in
        // best.
        val logits = FloatArray(best.size * 5).also { l -> best.forEachIndexed { t, c -> l[t * 5 + c] = 1f } }
        // Repeats collapse and the blank 0 separates them, so 1,1,0,1 yields two a's; the expected
        // "aabb" also shows the "" and " " keys adding no characters.
        assertEquals("aabb", OcrPostprocess.ctcGreedy(logits, best.size, 5, keys))
        // With no keys, decoding yields an empty string.
        assertEquals("", OcrPostprocess.ctcGreedy(logits, best.size, 5, emptyList()))

        val w = 64; val h = 12
        val prob = FloatArray(w * h) { i -> val x = i % w; val y = i / w
            // Three bands at x 2–11, 19–30 and 45–55, rows 2–7; the first two, seven columns
            // apart, are expected merged into one box 2..30, and the third stays alone.
            if (y in 2..7 && (x in 2..11 || x in 19..30 || x in 45..55)) 0.9f else 0f }
        assertEquals(listOf(OcrPostprocess.Box(2, 2, 30, 7), OcrPostprocess.Box(45, 2, 55, 7)),
            OcrPostprocess.boxesFromProbabilityMap(prob, w, h))
        // The bands are 6 rows tall (2..7), so minHeight 7 removes every box.
        assertEquals(emptyList<OcrPostprocess.Box>(), OcrPostprocess.boxesFromProbabilityMap(prob, w, h, minHeight = 7))

        val (flat, shape) = OcrPostprocess.flatten(arrayOf(arrayOf(floatArrayOf(1f, 2f), floatArrayOf(3f, 4f))))
        assertArrayEquals(floatArrayOf(1f, 2f, 3f, 4f), flat, 0f)
        // The shape lists each nesting level's size, outermost first.
        assertArrayEquals(intArrayOf(1, 2, 2), shape)
    }
}
