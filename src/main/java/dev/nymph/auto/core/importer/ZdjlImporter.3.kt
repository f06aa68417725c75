package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.CoordUnit
import dev.nymph.auto.core.model.PathPoint
import kotlin.math.max
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull

object ZdjlImporter {

    private fun readRepeatCountFromExpr(i: Int, obj: JsonObject): Pair<Int, String> =
        if (obj["varType"]?.jsonPrimitive?.contentOrNull == "expression") {
            val expr = obj["valueExp"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val ls = expr.toIntOrNull()
            // A purely numeric expression becomes the count with empty text. "3" gives (3, ""),
            // while "n+1" gives (i, "n+1").
            if (ls != null) ls to "" else i to expr
        } else i to ""

    /** repeatCount：Int / 纯数字字符串→解析；表达式→返回表达式原文。 */
    private fun readRepeatCount(obj: JsonObject, i: Int): Pair<Int, String> {
        val t = obj["repeatCount"]
        if (t is JsonPrimitive) {
            // A JSON number is tried first, then a numeric string like "5". Anything else falls
            // back to i with no expression text.
            return t.intOrNull?.let { it to "" }
                ?: t.contentOrNull?.toIntOrNull()?.let { it to "" }
                ?: (i to "")
        }
        if (t is JsonObject) return readRepeatCountFromExpr(i, t)
        // __vars is read only when repeatCount is absent or is neither a primitive nor an object.
        val exprObj = (obj["__vars"] as? JsonObject)?.get("repeatCount")
        if (exprObj is JsonObject) return readRepeatCountFromExpr(i, exprObj)
        return i to ""
    }

    /** 各类型共性：循环次数表达式原文 / 备注 / 禁用 / 延迟 / 随机延迟 / 极速 / 每次循环间隔 / 偏差 / 时长 / 松手等待。 */
    private fun readCommon(obj: JsonObject): Action {
        val (loopCount, loopText) = readRepeatCount(obj, 1)
        return Action(
            repeatCount = loopCount,
            repeatCountText = loopText,
            desc = obj["desc"]?.jsonPrimitive?.contentOrNull
                ?: obj["description"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            disabled = obj["disabled"]?.jsonPrimitive?.booleanOrNull
                ?: (obj["enabled"]?.jsonPrimitive?.booleanOrNull == false),
            delayMs = obj["delay"]?.jsonPrimitive?.longOrNull
                ?.let { convertDelay(it, obj["delayUnit"]?.jsonPrimitive?.intOrNull ?: 0) } ?: 500L,
            delayRandomMs = obj["randomDelay"]?.jsonPrimitive?.longOrNull ?: 0L,
            loopFastMode = obj["fastRepeatMode"]?.jsonPrimitive?.booleanOrNull ?: false,
            loopDelayValue = obj["repeatDelayValue"]?.jsonPrimitive?.longOrNull
                ?.let { convertDelay(it, obj["repeatDelayUnit"]?.jsonPrimitive?.intOrNull ?: 0) } ?: 80L,
            deviationMs = obj["randomDistance"]?.jsonPrimitive?.intOrNull ?: 0,
            durationMs = obj["duration"]?.jsonPrimitive?.longOrNull ?: 50L,
            buttonReleaseWaitMs = obj["touchDuration"]?.jsonPrimitive?.longOrNull
                ?: (obj["pressDuration"]?.jsonPrimitive?.longOrNull ?: 100L),
        )
    }

    /** 读起点 posData 与终点 endPosData / posData2（逻辑像素→dp）。 */
    private fun convertPoint(obj: JsonObject, type: ActionType, base: Action): Action {
        val (x, y, ux) = readPoint(obj)
        val endObj = obj["endPosData"]?.jsonObject ?: obj["posData2"]?.jsonObject
        // Without an end object the end point is (0, 0), and its unit is ignored.
        val (ex2, ey2) = if (endObj != null) { val p = readPoint(endObj); p.first to p.second } else 0.0 to 0.0
        // Point actions always repeat at least once, so 0 or negative counts become 1.
        return base.copy(type = type, x = x, y = y, x2 = ex2, y2 = ey2, coordUnit = ux,
            repeatCount = max(readRepeatCount(obj, 1).first, 1))
    }

    private fun readPoint(obj: JsonObject): Triple<Double, Double, CoordUnit> {
        val d = obj["posData"]?.jsonObject ?: obj["location"]?.jsonObject ?: obj
        val (x, xp) = readCoordValue(d["x"]?.jsonPrimitive?.contentOrNull)
        val (y, yp) = readCoordValue(d["y"]?.jsonPrimitive?.contentOrNull)
        val unit = when (d["type"]?.jsonPrimitive?.contentOrNull) {
            "dp", "逻辑像素" -> CoordUnit.DP
            "px", "像素" -> CoordUnit.PX
            else -> CoordUnit.PCT
        }
        // The unit from "type" applies only when x or y carried a "%" or "dp" suffix. Bare numbers
        // always give PCT, so x="120" with type "px" is read as a percentage.
        return Triple(x, y, if (xp || yp) unit else CoordUnit.PCT)
    }

    /** 返回 (值, 是否有单位/百分比)；不带单位默认百分比。 */
    private fun readCoordValue(raw: String?): Pair<Double, Boolean> {
        val s = raw?.trim().orEmpty()
        return when {
            // "%" is tested before "dp", and "dp" matches in any case. A suffixed value that fails
            // to parse still counts as suffixed, with value 0.0.
            s.endsWith("%") -> (s.removeSuffix("%").toDoubleOrNull() ?: 0.0) to true
            s.endsWith("dp", true) -> (s.dropLast(2).toDoubleOrNull() ?: 0.0) to true
            else -> (s.toDoubleOrNull() ?: 0.0) to false
        }
    }

    /** 录制重放：解析录制点。 */
    private fun convertReplay(obj: JsonObject, base: Action): Action {
        val src = obj["gestureActions"]?.jsonArray ?: obj["path"]?.jsonArray
        val pts = src?.map {
            val p = it.jsonObject
            // "eventTime" takes precedence over "tMs", and a missing time becomes 0. Point units
            // are dropped here.
            val tMs = p["eventTime"]?.jsonPrimitive?.longOrNull
                ?: p["tMs"]?.jsonPrimitive?.longOrNull ?: 0L
            val x = readCoordValue(p["x"]?.jsonPrimitive?.contentOrNull).first
            val y = readCoordValue(p["y"]?.jsonPrimitive?.contentOrNull).first
            PathPoint(x, y, tMs)
        } ?: emptyList()
        return base.copy(type = ActionType.REPLAY, ghostPoints = pts,
            durationMs = obj["duration"]?.jsonPrimitive?.longOrNull ?: base.durationMs)
    }
}
