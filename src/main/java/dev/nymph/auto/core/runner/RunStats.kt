/*
 * Holds counters for one script run: callers increment the fields, reset() zeroes them, and
 * summary() builds the text.
 */
package dev.nymph.auto.core.runner

/**
 * 一轮脚本执行的统计计数(命中/跳过/未命中/失败/执行)。
 */
class RunStats {
    var executed = 0
    var hit = 0
    var miss = 0
    var skip = 0
    var fail = 0

    fun reset() {
        executed = 0
        hit = 0
        miss = 0
        skip = 0
        fail = 0
    }

    // 核心统计:命中/跳过/失败(未命中并入失败)
    fun resultText(): String = "命中 $hit、跳过 $skip、失败 ${miss + fail}"

    // 完整总结:轮次标注 + 执行/命中/跳过/失败 + 坐标无校验提示 + 耗时
    fun summary(seconds: Double, round: Int = 1, total: Int = 1): String {
        // A total of 0 means an endless loop, labelled with the rounds so far; 3 gives "（共 3 轮）",
        // and 1 or a negative value gives nothing.
        val roundNote = when {
            total == 0 -> "（无限循环，已跑 $round 轮）"
            total > 1 -> "（共 $total 轮）"
            else -> ""
        }
        // Applies when steps ran but no outcome was counted, such as executed 4 with all others 0.
        val vNote = if (executed > 0 && hit == 0 && miss == 0 && skip == 0 && fail == 0) {
            "；本轮为直接派发的坐标手势，无目标校验，命中/失败口径不适用"
        } else ""
        return "执行总结$roundNote：已执行 $executed 步，${resultText()}$vNote，耗时 ${"%.1f".format(seconds)}s"
    }
}
