/*
 * Defines each structured failure category with a Chinese label and a suggested action, which
 * adviceOf joins into one hint string.
 */
package dev.nymph.auto.core.runner

/**
 * 结构化失败原因：中文标签，并配套建议动作。
 */
enum class FailReason(
    val label: String,
    /** 建议动作 */
    val action: String,
) {
    /** 坐标类步骤未命中 */
    COORD_MISS("坐标未命中", "重试该步；持续失败请定点重拾取（对照旧快照重新选点）"),
    /** 点击命中但断言不符：UI 逻辑已变 */
    ASSERT_FAIL("断言失败", "坐标命中但结果不符：目标 App 界面逻辑已变，需重拾取该步"),
    /** 等待条件在超时内未满足 */
    WAIT_TIMEOUT("等待超时", "修改该步的等待条件或超时时长"),
    /** 无障碍/注入通道断连 */
    CHANNEL_LOST("通道掉线", "无障碍/注入通道掉线，请重连后从失败步续跑"),
    /** 环境与脚本不匹配（屏幕/方向/目标应用） */
    ENV_MISMATCH("环境不匹配", "按预检给出的差异项修正环境（屏幕/方向/目标应用）"),
    /** 预期内的中止 */
    ABORT_HIT("中止条件命中", "属预期内中止：确认中止条件是否符合预期，或调整后重跑"),
    /** AI 找目标未识别到目标 */
    AI_NO_MATCH("AI 未识别到目标", "确认描述能映射到离线模型类别（COCO 80 类），或改回图片/文字拾取"),
    /** AI 通道整体不可用（模型或运行环境缺失） */
    AI_UNAVAILABLE("AI 通道不可用", "目标检测模型或运行环境缺失：改用图片/文字/节点类动作"),
    ;

    companion object {
        /** 提示串：`标签：建议动作` */
        fun adviceOf(r: FailReason): String = "${r.label}：${r.action}"
    }
}
