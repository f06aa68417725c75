/*
 * Serializable tally of how raw recorder events were filtered, merged and turned into actions,
 * with anchor counts and warnings, plus a one-line summary for display. Every field has a zero or
 * empty default, so only the counted fields need to be set.
 */
package dev.nymph.auto.core.recorder

import kotlinx.serialization.Serializable

/**
 * 录制转换的一份自报告：把"原始事件 → 动作"的每一步决策计个数，并带上各类锚点与警告。
 */
@Serializable
data class RecordReport(
    /** 过滤前的原始事件数。 */
    val rawEvents: Int = 0,
    /** 过滤+合并后保留下来的事件数。 */
    val keptEvents: Int = 0,
    /** 被去重吞掉的重复事件数。 */
    val duplicatesMerged: Int = 0,
    /** 被合并的滚动事件数。 */
    val scrollsMerged: Int = 0,
    /** 被聚合成点击的事件数。 */
    val tapsMerged: Int = 0,
    /** 被剔除的自身事件数。 */
    val selfEventsDropped: Int = 0,
    /** 被剔除的系统 UI 事件数。 */
    val systemUiEventsDropped: Int = 0,
    /** 因坐标无效被跳过的事件数。 */
    val invalidCoordDropped: Int = 0,
    /** 被忽略的窗口事件数。 */
    val windowEventsDropped: Int = 0,
    /** 插入序列的包守卫数。 */
    val appGuardsInserted: Int = 0,
    /** 插入序列的等待数。 */
    val waitsInserted: Int = 0,
    /** 最终产出的动作数。 */
    val actions: Int = 0,
    /** 各类锚点计数。 */
    val anchorCounts: Map<AnchorKind, Int> = emptyMap(),
    /** 转换过程中产生的警告。 */
    val warnings: List<String> = emptyList()
) {
    /** 一行可读摘要，供 UI 显示。 */
    fun oneLine(): String = buildString {
        // The two totals always appear; each later clause is added only when its counter is above
        // zero, so rawEvents 10, actions 4, tapsMerged 3 yields just the totals and the tap
        // clause.
        append("原始 $rawEvents 事件 → $actions 个动作")
        if (duplicatesMerged > 0) append("，合并重复 $duplicatesMerged")
        if (tapsMerged > 0) append("，连点聚合 $tapsMerged")
        if (scrollsMerged > 0) append("，合并滚动 $scrollsMerged")
        if (appGuardsInserted > 0) append("，包守卫 $appGuardsInserted")
        if (waitsInserted > 0) append("，等待 $waitsInserted")
        // Drop counts come after merges and insertions; keptEvents, anchorCounts and warnings
        // never appear in the summary.
        if (selfEventsDropped > 0) append("，剔除自身 $selfEventsDropped")
        if (systemUiEventsDropped > 0) append("，剔除系统UI $systemUiEventsDropped")
        if (invalidCoordDropped > 0) append("，跳过无效坐标 $invalidCoordDropped")
        if (windowEventsDropped > 0) append("，忽略窗口事件 $windowEventsDropped")
    }
}
