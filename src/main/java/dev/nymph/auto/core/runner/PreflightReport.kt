/*
 * Holds the preflight outcome. explain() joins the problems with a full-width semicolon.
 */
package dev.nymph.auto.core.runner

data class PreflightReport(
    val ok: Boolean,
    val problems: List<String> = emptyList(),
) {
    /**
     * 预检结果的中文摘要。
     */
    fun explain(): String = if (ok) "预检通过" else "预检未通过：${problems.joinToString("；")}"
}
