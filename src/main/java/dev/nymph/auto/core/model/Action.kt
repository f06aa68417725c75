package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

/**
 * 统一的"步骤"数据模型，所有字段都有默认值。
 */
@Serializable
data class Action(
    val type: ActionType = ActionType.TAP,
    val desc: String = "",
    val disabled: Boolean = false,

    // ---------- 触控/坐标 ----------
    val label: String = "",
    val unit: CoordUnit = CoordUnit.PCT,
    val x: Double = 50.0,
    val y: Double = 50.0,
    val x2: Double = 0.0,
    val y2: Double = 0.0,
    val cx: Double = 0.0,
    val cy: Double = 0.0,
    val durationMs: Long = 40,
    val holdMs: Long = 100,
    val gapMs: Long = 80,

    // ---------- 循环 ----------
    val times: Int = 1,
    val timesExp: String = "",      // 次数为表达式时使用
    val fastRepeatMode: Boolean = false,
    val waitMs: Long = 500,
    val randomWaitMs: Long = 0,

    // ---------- 图片点击 ----------
    val jitterPx: Int = 0,

    // ---------- 多指 ----------
    val path: List<PathPoint> = emptyList(),
    val fingers: List<Finger> = emptyList(),

    // ---------- 图色 ----------
    val imageData: String = "",
    val text: String = "",
    val color: Long = 0,
    val colorSimilarity: Int = 90,
    val coordX: Double = -1.0,
    val coordY: Double = -1.0,
    val imageSimilarity: Int = 80,
    val region: Region = Region(),  // 检测区域
    val filters: List<ImageFilter> = emptyList(),
    val maxResults: Int = 1,
    val offsetX: Int = 0,
    val offsetY: Int = 0,
    val aiLabel: String = "",
    val aiThreshold: Int = 50,

    // ---------- 节点 ----------
    val nodeId: String = "",
    val nodeClass: String = "",
    val nodeText: String = "",
    val nodeDepthMin: Int = 0,
    val nodeDepthMax: Int = 0,
    val nodeDirectClick: Boolean = false,

    // ---------- 控制 ----------
    val keyName: String = "",
    val packageName: String = "",
    val linkUrl: String = "",
    val restart: Boolean = false,
    val scriptFile: String = "",
    val returnToCaller: Boolean = true,   // 执行子脚本后是否回到当前脚本
    val runArgs: String = "",
    val jsCode: String = "",
    val jsFunc: String = "",

    // ---------- 遍历列表 ----------
    val order: ListOrder = ListOrder.SEQUENTIAL,
    val limitCount: Int = 0,
    val children: List<Action> = emptyList(),

    // ---------- 监听 ----------
    val listeners: Listeners = Listeners(),

    // ---------- 变量 ----------
    val varName: String = "",
    val varValue: String = "",
    val varType: VarType = VarType.STRING,
    val deleteVarAfter: Boolean = false,

    // ---------- 弹窗 / 等待（通用） ----------
    val toastStyle: ToastStyle = ToastStyle.TOAST,
    val toastDurationMs: Long = 3000,
    val condition: Condition? = null,
    val waitAppear: Boolean = false,       // 等待动作：等出现 vs 等消失
    // 条件分支用：条件不满足时再次执行该分支前等待的间隔
    val conditionFailWaitMs: Long = 100,
    // 重复执行至检测通过 或 达到最大次数
    val repeatCheckUntilOk: Boolean = false,
    val repeatCheckIntervalMs: Long = 1000,
    val repeatCheckMax: Int = 0,
    // 后置条件：该步执行完后再检测的条件
    val postCondition: Condition? = null
)
