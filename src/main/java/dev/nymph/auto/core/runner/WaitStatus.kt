package dev.nymph.auto.core.runner

/**
 * 等待状态：把"正在等什么 / 已等多久 / 超时上限"结构化，[render] 产出可读的进度文本。
 */
data class WaitStatus(
    /** 等待目标的人类可读描述 */
    val target: String,
    /** 已等毫秒 */
    val elapsedMs: Long,
    /** 超时上限毫秒；0=无限等 */
    val timeoutMs: Long,
) {
    /** 输出例：`正在等「com.example.app」 12.0s / 60s` 或 `正在等「x」 0.5s（无超时上限）`。 */
    fun render(): String = buildString {
        append("正在等「$target」")
        // Elapsed time is shown to one decimal, so 12000 ms prints as "12.0s".
        append(" ${"%.1f".format(elapsedMs / 1000.0)}s")
        // The limit is rounded to whole seconds, so 1500 ms prints as "2s".
        if (timeoutMs > 0) append(" / ${"%.0f".format(timeoutMs / 1000.0)}s")
        else append("（无超时上限）")
    }
}
