/*
 * Maps raw repeat counts onto a loop policy where 0 means run forever and every other count is
 * held within 1..9999; labels, descriptions, parsing and the finished check all normalize first,
 * so out-of-range counts behave like clamped ones.
 */
package dev.nymph.auto.core.model

object LoopPolicy {
    const val INFINITE = 0
    const val MIN_FINITE = 1
    const val MAX_FINITE = 9_999

    // 0 stays infinite; every other value is clamped into the finite range
    fun normalize(raw: Int): Int = when {
        raw == INFINITE -> INFINITE
        raw < MIN_FINITE -> MIN_FINITE
        raw > MAX_FINITE -> MAX_FINITE
        else -> raw
    }

    fun isInfinite(count: Int): Boolean = normalize(count) == INFINITE

    fun label(count: Int): String = when (val normalized = normalize(count)) {
        INFINITE -> "无限循环"
        1 -> "执行 1 次"
        else -> "重复 $normalized 次"
    }

    fun description(count: Int): String = when (val normalized = normalize(count)) {
        INFINITE -> "无限循环执行，由中止条件或手动停止结束"
        1 -> "执行 1 次"
        else -> "重复执行 $normalized 轮"
    }

    fun parse(input: String): Int? {
        val value = input.trim()
        // Trimmed input of the infinite keyword, ∞ or 0 means infinite; non-numbers and negatives
        // give null, while "20000" clamps to 9999.
        if (value.equals("无限", ignoreCase = true) || value == "∞" || value == INFINITE.toString()) {
            return INFINITE
        }
        val parsed = value.toIntOrNull() ?: return null
        if (parsed < 0) return null
        return normalize(parsed)
    }

    /**
     * Infinite counts never finish; a count of 3 finishes once completedRounds reaches 3.
     */
    fun isFinished(completedRounds: Int, rawRepeatCount: Int): Boolean {
        val normalized = normalize(rawRepeatCount)
        return normalized != INFINITE && completedRounds >= normalized
    }
}
