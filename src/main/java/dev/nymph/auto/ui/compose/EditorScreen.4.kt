package dev.nymph.auto.ui.compose

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.nymph.auto.core.editor.ActionEditGuard
import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.vision.PickerGeometry

// This file is one part of the EditorScreen file, which holds the rest of its
// top-level members. This part covers the action edit dialog's apply logic and
// its confirm button, region-result handling, action kind and description
// formatting, and screen size lookups. Members used here but declared in other
// parts:
//   private fun parseNumber(s: String, d: Double = 0.0): Double

/** 把当前识别区域应用到脚本内的找图/找色目标，并把结果写入提示文字。 */
private fun applyRegionResult(
    applyRegion: (Region) -> Int,
    targetCount: Int,
    resultState: MutableState<Region?>,
    statusState: MutableState<String>,
) {
    // Throws if no region has been picked, so callers must set resultState before calling.
    val r = resultState.value!!
    // The return value is the number of targets updated. Zero means the script has none, and the
    // message still says this action keeps its region.
    val idx = applyRegion(r)
    statusState.value =
        if (idx > 0)
            "✓ 已应用到脚本内 $idx 处找图/找色目标（可撤销）"
        else
            "脚本内暂无找图/找色目标（$targetCount 处）：请先在源码视图添加，或把某动作改为找图类。本动作的 region 仍会保存。"
}

/** 弹窗底部"确定"按钮。 */
@Composable
private fun actionEditConfirmButton(
    template: Action,
    onSave: (Action) -> Unit,
    canSave: Boolean,
    xTxt: MutableState<String>, yTxt: MutableState<String>,
    typeIdx: MutableState<Int>,
    x2Txt: MutableState<String>, y2Txt: MutableState<String>,
    durTxt: MutableState<String>, gapTxt: MutableState<String>,
    timesTxt: MutableState<String>, waitTxt: MutableState<String>,
    textTxt: MutableState<String>,
    region: MutableState<Region?>,
) {
    // Keyed only on template and onSave because the lambda reads each state's value at click time,
    // so field edits reach applyEdit without recreating it.
    val apply = remember(template, onSave) {
        {
            applyEdit(
                template, onSave,
                xTxt, yTxt, typeIdx, x2Txt, y2Txt,
                durTxt, gapTxt, timesTxt, waitTxt, textTxt, region,
            )
        }
    }
    TextButton(
        onClick = apply,
        enabled = canSave,
    ) { Text("确定") }
}

/** 把 UI 字符串输入经 ActionEditGuard 应用到 template，region 非空时一并写入，
 *  结果交给 onSave。*/
private fun applyEdit(
    template: Action,
    onSave: (Action) -> Unit,
    xTxt: MutableState<String>, yTxt: MutableState<String>,
    typeIdx: MutableState<Int>,
    x2Txt: MutableState<String>, y2Txt: MutableState<String>,
    durTxt: MutableState<String>, gapTxt: MutableState<String>,
    timesTxt: MutableState<String>, waitTxt: MutableState<String>,
    textTxt: MutableState<String>,
    region: MutableState<Region?>,
) {
    // 解析数值：非法输入按 0 处理；终点坐标非法时沿用起点坐标。
    val x = parseNumber(xTxt.value)
    val y = parseNumber(yTxt.value)
    // Blank or non-integer text falls back to defaults: 100ms duration, 400ms gap, 1 time and 0ms
    // wait. "1.5" also gets the default, since toLongOrNull rejects decimals.
    val patch = ActionEditGuard.Patch(
        typeIdx = typeIdx.value,
        x = x, y = y,
        x2 = parseNumber(x2Txt.value, x),
        y2 = parseNumber(y2Txt.value, y),
        durationMs = durTxt.value.toLongOrNull() ?: 100,
        gapMs = gapTxt.value.toLongOrNull() ?: 400,
        times = timesTxt.value.toIntOrNull() ?: 1,
        waitMs = waitTxt.value.toLongOrNull() ?: 0,
        text = textTxt.value,
    )
    var out = ActionEditGuard.apply(template, patch)
    // 只有设置了区域时才回写 region；为空时保留 apply 的结果。
    region.value?.let { newR -> out = out.copy(region = newR) }
    // A null region never removes one the action already has.
    onSave(out)
}

/** 动作的类型分类，交由 ActionEditGuard 判定。 */
fun kindOf(a: Action): Int = ActionEditGuard.kindOf(a)

/**
 * With no else branch, a new ActionType fails to compile until it is named here.
 */
private fun typeName(type: ActionType): String = when (type) {
    // 点击类
    ActionType.TAP -> "点击"
    ActionType.LONG_PRESS -> "长按"
    ActionType.MULTI_TAP -> "多击"
    // 滑动类
    ActionType.SWIPE -> "滑动"
    ActionType.CURVE -> "曲线滑动"
    ActionType.REPLAY -> "手势回放"
    // 多点触控
    ActionType.PINCH_OUT -> "双指放大"
    ActionType.PINCH_IN -> "双指缩小"
    ActionType.MULTI_FINGER -> "多指手势"
    // 图像 / OCR / 颜色
    ActionType.CLICK_IMAGE -> "点击图片"
    ActionType.CLICK_TEXT -> "点击文字"
    ActionType.CLICK_COLOR -> "点击颜色"
    // UI 树节点
    ActionType.CLICK_NODE -> "点击节点"
    // AI
    ActionType.CLICK_AI -> "AI 点击"
    // 输入类
    ActionType.KEY -> "按键"
    ActionType.INPUT -> "输入文字"
    // 应用 / 链接
    ActionType.OPEN_APP -> "打开应用"
    ActionType.OPEN_LINK -> "打开链接"
    ActionType.CLOSE_APP -> "关闭应用"
    // 流程控制
    ActionType.RUN_ACTIONS -> "运行动作组"
    ActionType.RUN_SCRIPT -> "运行子脚本"
    ActionType.RUN_JS -> "执行 JS"
    ActionType.WAIT -> "等待"
    ActionType.GOTO -> "跳转"
    ActionType.STOP -> "停止"
    // 变量 / 提示
    ActionType.SET_VAR -> "设置变量"
    ActionType.CAPTURE_TO_VAR -> "截取到变量"
    ActionType.TOAST -> "提示"
    ActionType.VAR_DIALOG -> "变量弹窗"
}

fun fmt(v: Double): String {
    // Zero renders as empty text so unset fields stay blank. 3.0 gives "3" and 0.125 goes to fmt4.
    if (v == 0.0) return ""
    val asLong = v.toLong()
    return if (v == asLong.toDouble()) asLong.toString() else PickerGeometry.fmt4(v)
}

fun describe(a: Action): String {
    val base = when (a.type) {
        ActionType.SWIPE ->
            "(${fmtPct(a.x)},${fmtPct(a.y)}) → (${fmtPct(a.x2)},${fmtPct(a.y2)}) ${a.durationMs}ms"
        ActionType.WAIT ->
            "${a.waitMs}ms"
        ActionType.RUN_JS -> "JS"
        ActionType.INPUT ->
            a.text
        // A blank package name falls back to the link URL.
        ActionType.OPEN_APP, ActionType.OPEN_LINK ->
            a.packageName.ifBlank { a.linkUrl }
        else ->
            "(${fmtPct(a.x)},${fmtPct(a.y)}) 按下 ${a.holdMs}ms" +
                if (a.times > 1) " ×${a.times}" else ""
    }
    val extras = mutableListOf<String>()
    if (a.times > 1) extras += "重复 ${a.times}"
    if (a.waitMs > 0) extras += "等待 ${a.waitMs}ms"
    if (a.children.isNotEmpty()) extras += "子动作 ${a.children.size}"
    if (a.listeners.all().isNotEmpty()) extras += "监听 ${a.listeners.all().size}"
    // WAIT with waitMs 500, times 1 and desc "x" gives "500ms · 等待 500ms · x".
    val joined = if (extras.isEmpty()) "" else " · " + extras.joinToString(" · ")
    val remark = if (a.desc.isBlank()) "" else " · ${a.desc}"
    return "$base$joined$remark"
}

/** 百分比坐标的简洁显示：整数无小数，否则交给 PickerGeometry.fmt2。 */
fun fmtPct(v: Double): String {
    val l = v.toLong()
    // Unlike fmt, zero shows as "0", and 50.0 gives "50".
    return if (v == l.toDouble()) l.toString() else PickerGeometry.fmt2(v)
}

/** 取屏幕物理像素宽高。
 *  API30+ 走 WindowMetrics；更老版本走 DisplayMetrics。 */
fun Context.realWidthPx(): Int = screenBounds().width()
fun Context.realHeightPx(): Int = screenBounds().height()
private fun Context.screenBounds(): android.graphics.Rect {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // On API 30+ this is the current window's bounds. Older versions report the full display's
    // real size.
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        wm.currentWindowMetrics.bounds
    } else {
        @Suppress("DEPRECATION")
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(dm)
        // The origin is 0,0, so width() and height() equal the pixel counts.
        android.graphics.Rect(0, 0, dm.widthPixels, dm.heightPixels)
    }
}
