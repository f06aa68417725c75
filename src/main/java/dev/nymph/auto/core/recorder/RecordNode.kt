package dev.nymph.auto.core.recorder

import kotlinx.serialization.Serializable

/** 被点击的无障碍节点快照（录制时由 AccessibilityNodeInfo 填写）。 */
@Serializable
data class RecordNode(
    val viewId: String = "",
    val packageName: String = "",
    val className: String = "",
    val text: String = "",
    val contentDesc: String = "",
    val bounds: RecordBounds = RecordBounds(),
)
