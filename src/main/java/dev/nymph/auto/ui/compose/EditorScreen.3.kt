package dev.nymph.auto.ui.compose

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.vision.PickerGeometry
import dev.nymph.auto.ui.CoordinatePicker
import dev.nymph.auto.ui.NodeSnapProvider
import dev.nymph.auto.ui.PickerMode
import dev.nymph.auto.ui.PickerRegion
import dev.nymph.auto.ui.PickerResult

// Compose helpers for the action editor dialog: the state cell readers and writers, number parsing, the
// code that applies a picked point or region to the editor fields, the picker launchers, and the lifecycle
// observer that collects picker results on resume.
// Declared elsewhere in this file:
//   private fun setString(state: MutableState<String>, s: String)
//   private fun setRegion(state: MutableState<Region>, region: Region)
//   private fun setIntState(state: MutableIntState, i: Int)
@Suppress("NOTHING_TO_INLINE")
private inline fun readInt(s: MutableState<Int>): Int = s.value

private inline fun setInt(s: MutableState<Int>, v: Int) { s.value = v }
private inline fun readString(s: MutableState<String>): String = s.value
private inline fun readRegion(s: MutableState<Region>): Region = s.value
private inline fun readBool(s: MutableState<Boolean>): Boolean = s.value
private inline fun setBool(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private inline fun readIntState(s: MutableIntState): Int = s.intValue

/** 解析坐标文本；非法时回退到 [default]（默认 0.0）。 */
private fun parseNum(s: String, default: Double = 0.0): Double = s.toDoubleOrNull() ?: default

/** 把拾取回传的点写回当前目标（A/B）的坐标字段。 */
private fun applyPoint(activeTarget: MutableIntState, xA: MutableState<String>, yA: MutableState<String>, xB: MutableState<String>, yB: MutableState<String>, r: PickerResult) {
    val xs = PickerGeometry.fmt4(r.xPct)
    val ys = PickerGeometry.fmt4(r.yPct)
    // Only 0 selects A; any other value writes B, so callers must not pass -1.
    if (readIntState(activeTarget) == 0) { setString(xA, xs); setString(yA, ys) } else { setString(xB, xs); setString(yB, ys) }
}

/** 把框选回传的矩形写回 regionState，并清空 status。 */
private fun applyRegion(regionState: MutableState<Region>, status: MutableState<String>, region: PickerRegion) {
    setRegion(regionState, Region(region.leftPct, region.topPct, region.rightPct, region.bottomPct, region.toSpec()))
    setString(status, "")
}

/** 启动 CoordinatePicker：[target] 0=A，其他为 B；用对应目标的坐标预填，并记下当前结果序号；
 *  show 返回 false（无悬浮窗权限）时复位目标并写入 [status]。 */
private fun startPick(context: android.content.Context, activeTarget: MutableIntState, picking: MutableState<Boolean>, resultSeq: MutableIntState, xA: MutableState<String>, xB: MutableState<String>, yA: MutableState<String>, yB: MutableState<String>, status: MutableState<String>, target: Int) {
    // Point mode is marked by activeTarget >= 0 with picking false. The resume observer uses
    // exactly this to choose the point branch.
    setIntState(activeTarget, target); setBool(picking, false)
    // Snapshot the picker's sequence before showing, so the resume observer can tell a result from
    // this launch from an older one.
    setIntState(resultSeq, CoordinatePicker.resultSeq)
    // The seed comes from the current text, and unparseable text seeds 0.0.
    val pc = if (target == 0) parseNum(readString(xA)) to parseNum(readString(yA)) else parseNum(readString(xB)) to parseNum(readString(yB))
    val accepted = CoordinatePicker.show(context, seed = pc, snapProvider = NodeSnapProvider(), onResult = { r ->
        applyPoint(activeTarget, xA, yA, xB, yB, r)
        setIntState(activeTarget, -1)
    })
    // Reset the target when the picker is refused, so no later resume applies a stale point.
    if (!accepted) {
        setIntState(activeTarget, -1)
        setString(status, "无悬浮窗权限，无法拾取（可手输坐标）")
    }
}

/** 以框选模式启动 CoordinatePicker：结果写回 regionState 并清空 status；
 *  show 返回 false（无悬浮窗权限）时复位 picking 并写入 status。 */
private fun startRegionPick(context: android.content.Context, activeTarget: MutableIntState, picking: MutableState<Boolean>, resultSeq: MutableIntState, regionState: MutableState<Region>, status: MutableState<String>) {
    setIntState(activeTarget, -1); setBool(picking, true)
    setIntState(resultSeq, CoordinatePicker.resultSeq)
    val accepted = CoordinatePicker.show(context, mode = PickerMode.REGION, onRegionResult = { r ->
        applyRegion(regionState, status, r)
        setBool(picking, false)
    })
    if (!accepted) {
        setBool(picking, false)
        setString(status, "无悬浮窗权限，无法框选")
    }
}

private fun DisposableEffectScope.observeResume(lifecycleOwner: LifecycleOwner, resultSeq: MutableIntState, picking: MutableState<Boolean>, regionState: MutableState<Region>, status: MutableState<String>, activeTarget: MutableIntState, xA: MutableState<String>, yA: MutableState<String>, xB: MutableState<String>, yB: MutableState<String>): DisposableEffectResult =
    run {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && CoordinatePicker.resultSeq > readIntState(resultSeq)) {
            // Whichever branch applies a result then clears picking or activeTarget. This keeps a
            // later resume from applying the same result again, because the stored sequence itself
            // is not advanced.
            if (readBool(picking)) CoordinatePicker.lastRegion?.let { applyRegion(regionState, status, it); setBool(picking, false) }
            else if (readIntState(activeTarget) >= 0) CoordinatePicker.lastResult?.let { applyPoint(activeTarget, xA, yA, xB, yB, it); setIntState(activeTarget, -1) }
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Detach on dispose so the observer never writes to state after it leaves composition.
    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}
