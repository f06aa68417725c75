/*
 * Turns a shared script text into a Script model, accepting either one JSON object or a
 * line-per-object layout whose first line is the script header. import tries the whole-object
 * parse and falls back to the line layout only when the text is not a single JSON object. Both
 * paths reject a script whose minVerCode exceeds the caller's version, convert each action through
 * convertAction, and return null when no action survives. convertAction maps the type name through
 * ACTION_MAP, starts from readCommon's shared fields and hands off to a per-type converter,
 * recursing into nested action lists. One Stats instance per import collects skipped steps from
 * actions and conditions and feeds buildNote, while listener actions are converted with their own
 * throwaway Stats.
 */
package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Combine
import dev.nymph.auto.core.model.Condition
import dev.nymph.auto.core.model.ConditionKind
import dev.nymph.auto.core.model.CoordUnit
import dev.nymph.auto.core.model.FilterKind
import dev.nymph.auto.core.model.Finger
import dev.nymph.auto.core.model.ImageFilter
import dev.nymph.auto.core.model.ListOrder
import dev.nymph.auto.core.model.Listeners
import dev.nymph.auto.core.model.PathPoint
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.model.VarType
import dev.nymph.auto.core.model.VariableDef
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 分享码导入：支持整段 JSON 脚本与逐行（首行脚本头、后续每行一个动作）两种格式。
 *
 * 解析宽松（[LenientJson]）：转换失败的动作计入跳过数，无有效动作返回 null。
 */
public object ZdjlImporter {

    // 导入过程统计：跳过的动作数、是否做过修复
    private class Stats(var skipped: Int = 0, var repaired: Boolean = false)

    public const val COMPAT_VERSION_CODE: Int = 26000010
    public const val COMPAT_VERSION_NAME: String = "26.5.0"

    // 动作 type 名 → 内部 ActionType
    private val ACTION_MAP: Map<String, ActionType> = mapOf(
        "点击" to ActionType.TAP,
        "location" to ActionType.TAP,
        "长按" to ActionType.LONG_PRESS,
        "滑动" to ActionType.SWIPE,
        "单指手势" to ActionType.REPLAY,
        "多指手势" to ActionType.MULTI_FINGER,
        "连续手势" to ActionType.REPLAY,
        "点击图片" to ActionType.CLICK_IMAGE,
        "点击文字" to ActionType.CLICK_TEXT,
        "点击颜色" to ActionType.CLICK_COLOR,
        "点击节点" to ActionType.CLICK_NODE,
        "AI找目标" to ActionType.CLICK_AI,
        "AI识别" to ActionType.CLICK_AI,
        "智能识别" to ActionType.CLICK_AI,
        "点击AI" to ActionType.CLICK_AI,
        "aiClick" to ActionType.CLICK_AI,
        "按键" to ActionType.KEY,
        "输入内容" to ActionType.INPUT,
        "打开应用" to ActionType.OPEN_APP,
        "关闭应用" to ActionType.CLOSE_APP,
        "打开链接" to ActionType.OPEN_LINK,
        "运行多个动作" to ActionType.RUN_ACTIONS,
        "运行脚本" to ActionType.RUN_SCRIPT,
        "运行JS代码" to ActionType.RUN_JS,
        "运行 JS 代码" to ActionType.RUN_JS,
        "JS函数" to ActionType.RUN_JS,
        "等待" to ActionType.WAIT,
        "跳转到" to ActionType.GOTO,
        "停止" to ActionType.STOP,
        "暂停" to ActionType.STOP,
        "继续" to ActionType.WAIT,
        "设置变量" to ActionType.SET_VAR,
        "屏幕识别" to ActionType.CAPTURE_TO_VAR,
        "获取变量" to ActionType.SET_VAR,
        "系统提示" to ActionType.TOAST,
        "提示" to ActionType.TOAST,
        "控制执行" to ActionType.WAIT,
    )

    /**
     * Returns null both when the script needs a newer version than curVerCode and when nothing
     * convertible is found. Otherwise the Result carries the script plus a note string from
     * buildNote.
     */
    public fun import(raw: String, curVerCode: Int): Importer.Result? {
        // Any parse failure, or a top-level value that is not an object (an array, for example),
        // yields null here and routes the text to the line-delimited parser.
        val obj = runCatching { LenientJson.parseToJsonElement(raw).jsonObject }.getOrNull()
        return if (obj != null) importWhole(obj, curVerCode)
        else importLineDelimited(raw, curVerCode)
    }

    /** 整段脚本：脚本本体依次取 script → scriptBean → 根对象。 */
    private fun importWhole(root: JsonObject, curVerCode: Int): Importer.Result? {
        // With this fallback chain a wrapper like {"script":{...}} and a bare script object both
        // work. When a script key is present, scriptBean is never looked at.
        val node = (root["script"]?.jsonObject ?: root["scriptBean"]?.jsonObject ?: root)
        // A missing or non-integer minVerCode counts as 0, so it never blocks the import.
        val minVerCode = node["minVerCode"]?.jsonPrimitive?.intOrNull ?: 0
        if (minVerCode > curVerCode) return null
        val stats = Stats()
        val actions = ArrayList<Action>()
        // 动作数组依次取 actions → actionList → config
        val actionArray = node["actions"]?.jsonArray ?: (node["actionList"] ?: node["config"])?.jsonArray
        // Each convertAction failure is caught per element and counted as one skip, so one
        // malformed action does not discard the rest. convertAction also increments skipped itself
        // for unknown or typeless actions.
        actionArray?.forEach { el ->
            el.jsonObject.takeIf { it.isNotEmpty() }?.let {
                runCatching { convertAction(it, actions, stats, 0) }
                    .onFailure { stats.skipped++ }
            }
        }
        // This is checked before any metadata is read: a file whose every action was skipped gives
        // null rather than an empty script.
        if (actions.isEmpty()) return null
        // Blank or whitespace-only names fall back to the default title.
        val name = node["name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty().ifEmpty { "导入脚本" }
        val intro = node["description"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        // 宽高优先 screenWidth/screenHeight，其次 lastSaveScreenWidth/Height，缺省 0
        val w = node["screenWidth"]?.jsonPrimitive?.intOrNull ?: node["lastSaveScreenWidth"]?.jsonPrimitive?.intOrNull ?: 0
        // Width and height are read independently, so a script may take its width from screenWidth
        // and its height from lastSaveScreenHeight; a missing size stays 0.
        val h = node["screenHeight"]?.jsonPrimitive?.intOrNull ?: node["lastSaveScreenHeight"]?.jsonPrimitive?.intOrNull ?: 0
        // Negative counts are clamped to 0 here, unlike action-level counts, which convertPoint
        // and RUN_ACTIONS raise to at least 1. An expression count contributes only its fallback
        // of 1.
        val repeat = readRepeatCount(node, 1).first.coerceAtLeast(0)
        val variables = convertVariables(node["variables"] as? JsonArray)
        val listeners = readListeners(node)
        // The first present key among abortCondition, breakCondition and stopCondition wins even
        // if it does not parse. An unknown condition type adds to the skip count shown in the
        // note.
        val abortCondition = readCondition(
            node["abortCondition"] ?: node["breakCondition"] ?: node["stopCondition"],
            stats,
        )
        val script = Script(
            name = name, minVerCode = minVerCode,
            refWidth = w, refHeight = h,
            repeatCount = repeat, description = intro, variables = variables, actions = actions,
            listeners = listeners,
            abortCondition = abortCondition,
        )
        // buildNote runs after every condition has been read, so skips from the abort condition
        // are included in the note.
        return Importer.Result(script, buildNote(stats))
    }

    /** 逐行导入：首行脚本头，后续每行一个动作对象。 */
    private fun importLineDelimited(raw: String, curVerCode: Int): Importer.Result? {
        // Blank lines are dropped before counting, so a header followed only by empty lines has
        // fewer than two entries and is rejected.
        val lines = raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.size < 2) return null
        // The return inside map exits importLineDelimited, so a single line that is not a JSON
        // object rejects the whole text instead of being skipped.
        val parsed = lines.map { runCatching { LenientJson.parseToJsonElement(it).jsonObject }.getOrNull() ?: return null }
        // 首行像单个动作（有 type 却无 minVerCode/description）时不当作脚本头
        val head = parsed.first()
        // This keeps two action lines from being read as a header plus one action. A first line
        // with a type needs minVerCode or description to count as a header.
        if (head.containsKey("type") && !head.containsKey("minVerCode") && !head.containsKey("description")) {
            return null
        }
        // This is the same version gate as the whole-object path, read from the header line.
        val minVerCode = head["minVerCode"]?.jsonPrimitive?.intOrNull ?: 0
        if (minVerCode > curVerCode) return null
        val stats = Stats()
        val actions = ArrayList<Action>()
        // drop(1) skips the header. Every remaining line is an action, and a line that throws
        // during conversion is counted as one skip.
        parsed.drop(1).forEach { line ->
            runCatching { convertAction(line, actions, stats, 0) }.onFailure { stats.skipped++ }
        }
        if (actions.isEmpty()) return null
        val headName = head["name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        // The name falls back to description and then to the default title, so a header with only
        // a description uses it as both name and description.
        val name = headName.ifEmpty { head["description"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty() }
            .ifEmpty { "导入脚本" }
        val intro = head["description"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        // Unlike the whole-object path, only the lastSaveScreen keys are read for the reference
        // size.
        val w = head["lastSaveScreenWidth"]?.jsonPrimitive?.intOrNull ?: 0
        val h = head["lastSaveScreenHeight"]?.jsonPrimitive?.intOrNull ?: 0
        val repeat = readRepeatCount(head, 1).first.coerceAtLeast(0)
        val variables = convertVariables(head["variables"] as? JsonArray)
        val listeners = readListeners(head)
        val abortCondition = readCondition(
            head["abortCondition"] ?: head["breakCondition"] ?: head["stopCondition"],
            stats,
        )
        val script = Script(
            name = name, minVerCode = minVerCode,
            refWidth = w, refHeight = h,
            repeatCount = repeat, description = intro, variables = variables, actions = actions,
            listeners = listeners,
            abortCondition = abortCondition,
        )
        // zjs = true adds the line-delimited marker to the note even when nothing was skipped, so
        // this path's note is never empty.
        return Importer.Result(script, buildNote(stats, zjs = true))
    }

    /** 转换单个 action 并追加到 out;RUN_ACTIONS 的 scriptSet 递归转换,depth 限制嵌套深度。 */
    private fun convertAction(
        obj: JsonObject,
        out: MutableList<Action>,
        stats: Stats,
        depth: Int
    ) {
        // Depth is 0 for top-level actions and grows by one per scriptSet level, so levels 0
        // through 8 are converted. A deeper action is counted once as skipped, and its own
        // children are not visited.
        if (depth > 8) { stats.skipped++; return }
        val zdjlType = obj["type"]?.jsonPrimitive?.contentOrNull
        // An action with no type key, or a JSON null type, is dropped and counted.
        if (zdjlType == null) { stats.skipped++; return }

        // 控制执行:controlRunType 为 stop 时停止,否则等待。
        val type: ActionType = if (zdjlType == "控制执行") {
            // Only the exact value stop maps to STOP; a missing or any other controlRunType makes
            // the step a WAIT.
            when (obj["controlRunType"]?.jsonPrimitive?.contentOrNull) {
                "stop" -> ActionType.STOP
                else -> ActionType.WAIT
            }
        } else {
            // The non-local return leaves convertAction without adding anything to out.
            ACTION_MAP[zdjlType] ?: run {
                stats.skipped++
                // 未识别类型:跳过
                return
            }
        }

        // base already holds the shared timing, repeat and description fields. Each branch below
        // copies it and adds only its own fields.
        val base = readCommon(obj)
        val converted = when (type) {
            ActionType.TAP, ActionType.LONG_PRESS, ActionType.SWIPE -> convertPoint(obj, type, base)
            ActionType.REPLAY -> convertReplay(obj, base)
            ActionType.MULTI_FINGER -> convertMultiFinger(obj, base)
            ActionType.CLICK_IMAGE, ActionType.CLICK_TEXT, ActionType.CLICK_COLOR ->
                convertVisual(obj, type, base)
            ActionType.CLICK_NODE -> convertNode(obj, base)
            // The label is the first present of aiLabel, aiDesc, text and desc, or an empty string
            // if none is present.
            ActionType.CLICK_AI -> base.copy(
                type = type,
                aiLabel = obj["aiLabel"]?.jsonPrimitive?.contentOrNull
                    ?: obj["aiDesc"]?.jsonPrimitive?.contentOrNull
                    ?: obj["text"]?.jsonPrimitive?.contentOrNull
                    ?: obj["desc"]?.jsonPrimitive?.contentOrNull
                    ?: "",
                // 无 aiThreshold 时回退到 minSimilarPercent;再无则 50
                aiThreshold = obj["aiThreshold"]?.jsonPrimitive?.intOrNull
                    ?: obj["minSimilarPercent"]?.jsonPrimitive?.intOrNull
                    ?: 50,
                region = readRegion(obj["limitArea"]?.jsonPrimitive?.contentOrNull),
            )
            // The key name comes from key, then keyName, then an empty string.
            ActionType.KEY -> base.copy(
                type = type,
                keyName = obj["key"]?.jsonPrimitive?.contentOrNull
                    ?: obj["keyName"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            // inputIndex is stored as the node id, kept as raw text.
            ActionType.INPUT -> base.copy(
                type = type,
                text = obj["text"]?.jsonPrimitive?.contentOrNull
                    ?: obj["content"]?.jsonPrimitive?.contentOrNull ?: "",
                nodeId = obj["inputIndex"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            // The same fields serve both opening and closing an app. packageName falls back to
            // packName, and restart defaults to false.
            ActionType.OPEN_APP, ActionType.CLOSE_APP -> base.copy(
                type = type,
                packageName = obj["packageName"]?.jsonPrimitive?.contentOrNull
                    ?: obj["packName"]?.jsonPrimitive?.contentOrNull ?: "",
                restart = obj["restart"]?.jsonPrimitive?.booleanOrNull ?: false,
            )
            // The link is read from link, then url, then linkUrl.
            ActionType.OPEN_LINK -> base.copy(
                type = type,
                linkUrl = obj["link"]?.jsonPrimitive?.contentOrNull
                    ?: obj["url"]?.jsonPrimitive?.contentOrNull
                    ?: obj["linkUrl"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            ActionType.RUN_ACTIONS -> {
                val nested = ArrayList<Action>()
                // Children go into their own list but share stats, so a skipped child is missing
                // from children while still counted overall. An element that is not a JSON
                // object makes jsonObject throw instead of being skipped.
                obj["scriptSet"]?.jsonArray?.forEach { nestElem ->
                    convertAction(nestElem.jsonObject, nested, stats, depth + 1)
                }
                // The count is read again even though readCommon already set times, because this
                // branch clamps it to 1..1000. Any expression text stays in timesExp from base.
                val repeatCount = readRepeatCount(obj, 1).first
                // Unrecognised or missing runMode values run the children in order.
                val runMode = obj["runMode"]?.jsonPrimitive?.contentOrNull
                // 执行模式(含中文别名)
                val mode = when (runMode) {
                    "multiThread", "同时运行", "parallel" -> ListOrder.PARALLEL
                    "random", "乱序运行", "随机运行" -> ListOrder.RANDOM
                    else -> ListOrder.SEQUENTIAL
                }
                // A repeat count of 0 becomes 1 and 5000 becomes 1000. A missing limitCount gives
                // a limitCount of 0.
                base.copy(
                    type = type,
                    times = repeatCount.coerceIn(1, 1000),
                    children = nested,
                    order = mode,
                    limitCount = obj["limitCount"]?.jsonPrimitive?.intOrNull ?: 0,
                )
            }
            // returnToCaller defaults to true, unlike most boolean fields here, which default to
            // false.
            ActionType.RUN_SCRIPT -> base.copy(
                type = type,
                scriptFile = obj["scriptFile"]?.jsonPrimitive?.contentOrNull
                    ?: obj["fileName"]?.jsonPrimitive?.contentOrNull ?: "",
                returnToCaller = obj["returnToCaller"]?.jsonPrimitive?.booleanOrNull ?: true,
                runArgs = obj["runArgs"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            // jsCode falls back to code; jsFunc has no alias.
            ActionType.RUN_JS -> base.copy(
                type = type,
                jsCode = obj["jsCode"]?.jsonPrimitive?.contentOrNull
                    ?: obj["code"]?.jsonPrimitive?.contentOrNull ?: "",
                jsFunc = obj["jsFunc"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            // This uses the same delay and delayUnit keys as readCommon, so the result matches
            // base.waitMs. A delay of 2 with delayUnit 1 gives 2000 ms, and with no delay key the
            // step keeps the 500 ms default.
            ActionType.WAIT -> base.copy(
                type = type,
                waitMs = obj["delay"]?.jsonPrimitive?.longOrNull?.let {
                    convertDelay(it, obj["delayUnit"]?.jsonPrimitive?.intOrNull ?: 0)
                } ?: base.waitMs,
            )
            // The jump target is kept as text, whether it was written as a label or as a position.
            ActionType.GOTO -> base.copy(
                type = type,
                label = obj["label"]?.jsonPrimitive?.contentOrNull
                    ?: obj["jumpToPosition"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            // Both variable steps share one converter; the type passed in decides which one the
            // result becomes.
            ActionType.SET_VAR, ActionType.CAPTURE_TO_VAR ->
                convertVar(obj, type, base)
            // Toast text comes from text, then content, then an empty string.
            ActionType.TOAST -> base.copy(
                type = type,
                text = obj["text"]?.jsonPrimitive?.contentOrNull
                    ?: obj["content"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            else -> base.copy(type = type)
        }

        // 条件解析
        val cond: Condition? = readCondition(obj["condition"], stats)

        // Listeners are read from each action object, so a single action can carry its own before
        // and after step lists, converted with separate Stats.
        val listeners: Listeners = readListeners(obj)

        // 动作结束后删除变量:依次读取 deleteVarAfter / delVarAfter / deleteAfterRun,缺省 false
        val deleteAfter = obj["deleteVarAfter"]?.jsonPrimitive?.booleanOrNull
            ?: obj["delVarAfter"]?.jsonPrimitive?.booleanOrNull
            ?: obj["deleteAfterRun"]?.jsonPrimitive?.booleanOrNull
            ?: false

        /**
         * Conditions, listeners and deleteVarAfter are set last, so they override anything
         * the type-specific branch put in those fields.
         */
        out += converted.copy(
            condition = cond,
            listeners = listeners,
            deleteVarAfter = deleteAfter,
        )
    }

    /**
     * Shared by the direct and __vars forms of repeatCount. Only an object whose varType is
     * expression yields anything besides the fallback.
     */
    private fun readRepeatCountFromExpr(fallback: Int, obj: JsonObject): Pair<Int, String> =
        if (obj["varType"]?.jsonPrimitive?.contentOrNull == "expression") {
            val expr = obj["valueExp"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val count = expr.toIntOrNull()
            // A purely numeric expression becomes the count with empty text. "3" gives (3, ""),
            // while "n+1" gives (fallback, "n+1").
            if (count != null) count to "" else fallback to expr
        } else fallback to ""

    /** repeatCount：Int / 纯数字字符串→解析；表达式→返回表达式原文。 */
    private fun readRepeatCount(obj: JsonObject, fallback: Int): Pair<Int, String> {
        // repeatCount may be a number, a numeric string, an expression object, or absent with the
        // expression stored under __vars.repeatCount. The forms are tried in that order.
        val t = obj["repeatCount"]
        if (t is JsonPrimitive) {
            // A JSON number is tried first, then a numeric string like "5". Anything else falls
            // back to the given fallback with no expression text.
            return t.intOrNull?.let { it to "" }
                ?: t.contentOrNull?.toIntOrNull()?.let { it to "" }
                ?: (fallback to "")
        }
        if (t is JsonObject) return readRepeatCountFromExpr(fallback, t)
        // This is reached only when repeatCount is missing or is an array, since a JSON null is a
        // primitive and already returned above.
        val exprObj = (obj["__vars"] as? JsonObject)?.get("repeatCount")
        if (exprObj is JsonObject) return readRepeatCountFromExpr(fallback, exprObj)
        return fallback to ""
    }

    /** 各类型共性：循环次数表达式原文 / 备注 / 禁用 / 延迟 / 随机延迟 / 极速 / 每次循环间隔 / 偏差 / 时长 / 松手等待。 */
    private fun readCommon(obj: JsonObject): Action {
        // The count here may be 0 or negative: readCommon does not clamp it, while callers such as
        // convertPoint and RUN_ACTIONS do.
        val (loopCount, loopText) = readRepeatCount(obj, 1)
        // The defaults are a 500 ms delay, 80 ms between repeats, 50 ms duration and 100 ms hold.
        // randomDelay is taken in milliseconds with no unit conversion. disabled wins when
        // present; otherwise the step is disabled only if enabled is explicitly false.
        return Action(
            times = loopCount,
            timesExp = loopText,
            desc = obj["desc"]?.jsonPrimitive?.contentOrNull
                ?: obj["description"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            disabled = obj["disabled"]?.jsonPrimitive?.booleanOrNull
                ?: (obj["enabled"]?.jsonPrimitive?.booleanOrNull == false),
            waitMs = obj["delay"]?.jsonPrimitive?.longOrNull
                ?.let { convertDelay(it, obj["delayUnit"]?.jsonPrimitive?.intOrNull ?: 0) } ?: 500L,
            randomWaitMs = obj["randomDelay"]?.jsonPrimitive?.longOrNull ?: 0L,
            fastRepeatMode = obj["fastRepeatMode"]?.jsonPrimitive?.booleanOrNull ?: false,
            gapMs = obj["repeatDelayValue"]?.jsonPrimitive?.longOrNull
                ?.let { convertDelay(it, obj["repeatDelayUnit"]?.jsonPrimitive?.intOrNull ?: 0) } ?: 80L,
            jitterPx = obj["randomDistance"]?.jsonPrimitive?.intOrNull ?: 0,
            durationMs = obj["duration"]?.jsonPrimitive?.longOrNull ?: 50L,
            holdMs = obj["touchDuration"]?.jsonPrimitive?.longOrNull
                ?: (obj["pressDuration"]?.jsonPrimitive?.longOrNull ?: 100L),
        )
    }

    /** 读起点 posData 与终点 endPosData / posData2（逻辑像素→dp）。 */
    private fun convertPoint(obj: JsonObject, type: ActionType, base: Action): Action {
        // The start point's unit applies to both points, and times is raised to at least 1, so a
        // repeatCount of 0 gives 1.
        val (x, y, ux) = readPoint(obj)
        // readPoint is also run on the end object, so its x and y may sit directly on it or under
        // its own posData or location.
        val endObj = obj["endPosData"]?.jsonObject ?: obj["posData2"]?.jsonObject
        // The unit read from the end point is discarded. Without an end point both end coordinates
        // are 0.0.
        val (ex2, ey2) = if (endObj != null) { val p = readPoint(endObj); p.first to p.second } else 0.0 to 0.0
        return base.copy(type = type, x = x, y = y, x2 = ex2, y2 = ey2, unit = ux,
            times = max(readRepeatCount(obj, 1).first, 1))
    }

    private fun readPoint(obj: JsonObject): Triple<Double, Double, CoordUnit> {
        // When neither posData nor location is an object, x, y and type are read from the object
        // itself. For an action, type is then the action name, which matches no unit and gives a
        // percentage.
        val d = obj["posData"]?.jsonObject ?: obj["location"]?.jsonObject ?: obj
        val (x, xu) = readCoordValue(d["x"]?.jsonPrimitive?.contentOrNull)
        val (y, yu) = readCoordValue(d["y"]?.jsonPrimitive?.contentOrNull)
        // x's suffix wins over y's, so x="50%" with y="30dp" is read as a percentage for both.
        val unit = xu ?: yu ?: when (d["type"]?.jsonPrimitive?.contentOrNull) {
            "dp", "逻辑像素" -> CoordUnit.DP
            "px", "像素" -> CoordUnit.PX
            else -> CoordUnit.PCT
        }
        // A "%" or "dp" suffix on x or y gives the unit; bare numbers take it from "type", so
        // x="120" with type "px" is 120 px, and with neither the value is a percentage.
        return Triple(x, y, unit)
    }

    /** 返回 (值, 后缀给出的单位)；不带单位为 null。 */
    private fun readCoordValue(raw: String?): Pair<Double, CoordUnit?> {
        // Null or blank input parses as 0.0 with no unit.
        val s = raw?.trim().orEmpty()
        return when {
            s.endsWith("%") -> (s.removeSuffix("%").toDoubleOrNull() ?: 0.0) to CoordUnit.PCT
            // The dp check ignores case, so "12DP" gives (12.0, DP) and "50%" gives (50.0, PCT). A
            // number with any other suffix, such as "10px", gives 0.0 with no unit.
            s.endsWith("dp", true) -> (s.dropLast(2).toDoubleOrNull() ?: 0.0) to CoordUnit.DP
            else -> (s.toDoubleOrNull() ?: 0.0) to null
        }
    }

    /** 录制重放：解析录制点。 */
    private fun convertReplay(obj: JsonObject, base: Action): Action {
        // gestureActions takes precedence over path; with neither key the path is empty.
        val src = obj["gestureActions"]?.jsonArray ?: obj["path"]?.jsonArray
        val pts = src?.map {
            val p = it.jsonObject
            // eventTime takes precedence over tMs, and a point with neither is at time 0.
            val tMs = p["eventTime"]?.jsonPrimitive?.longOrNull
                ?: p["tMs"]?.jsonPrimitive?.longOrNull ?: 0L
            // Only the numeric part of each coordinate is kept; unit suffixes are dropped.
            val x = readCoordValue(p["x"]?.jsonPrimitive?.contentOrNull).first
            val y = readCoordValue(p["y"]?.jsonPrimitive?.contentOrNull).first
            PathPoint(x, y, tMs)
        } ?: emptyList()
        // durationMs uses the same duration key as readCommon and falls back to base's value,
        // which is 50 ms when the key is absent.
        return base.copy(type = ActionType.REPLAY, path = pts,
            durationMs = obj["duration"]?.jsonPrimitive?.longOrNull ?: base.durationMs)
    }

    /** Build the imported multi-finger action; only the first ten fingers are kept. */
    private fun convertMultiFinger(obj: JsonObject, base: Action): Action {
        val gestures = obj["gestures"]?.jsonArray
        // A missing gestures array gives no fingers instead of throwing.
        val fingers = gestures.orEmpty()
            .map {
                val g = it.jsonObject
                Finger(
                    points = g["points"]?.jsonArray.orEmpty().map { p ->
                        val po = p.jsonObject
                        // As in convertReplay, point units are dropped, and each point's time
                        // comes from tMs only, with a default of 0.
                        val x = readCoordValue(po["x"]?.jsonPrimitive?.contentOrNull).first
                        val y = readCoordValue(po["y"]?.jsonPrimitive?.contentOrNull).first
                        val t = po["tMs"]?.jsonPrimitive?.longOrNull ?: 0L
                        PathPoint(x, y, t)
                    },
                    startDelayMs = g["startDelay"]?.jsonPrimitive?.longOrNull ?: 0L,
                )
            }
            .take(10)
        // Every gesture is converted before take keeps the first ten. A non-object entry anywhere
        // in the list, even past the tenth, therefore throws, and the whole action is counted as
        // skipped.
        return base.copy(type = ActionType.MULTI_FINGER, fingers = fingers)
    }

    /** Convert an image, text or color search node into an Action of the given type. */
    private fun convertVisual(obj: JsonObject, type: ActionType, base: Action): Action {
        // These are the type names recognised on nested condition objects, matched exactly as
        // written.
        val imageConditionTypes = setOf("image", "图片")
        val textConditionTypes = setOf("text", "文字", "textFount")
        val condition = obj["condition"] as? JsonObject
        // Only a condition whose type is "image" carries its data under `.image`;
        // otherwise the root `condition` itself is used.
        val conditionImage = condition?.takeIf { it["type"]?.jsonPrimitive?.contentOrNull in imageConditionTypes }
            ?.get("image") as? JsonObject ?: condition
        // Set only when the condition's type is a text name. It supplies the search text when the
        // action has no top-level text.
        val textCondition = condition?.takeIf { it["type"]?.jsonPrimitive?.contentOrNull in textConditionTypes }
        // posData is used as an image source only when its own type is an image name.
        val posImage = (obj["posData"] as? JsonObject)
            ?.takeIf { it["type"]?.jsonPrimitive?.contentOrNull in imageConditionTypes }
        // Scans a multi-condition's conditions list lazily and stops at the first image-typed
        // entry that has an image object.
        val nestedImageCondition = condition?.get("conditions")
            ?.let { it as? JsonArray }
            ?.asSequence()
            ?.mapNotNull { item ->
                val o = item.jsonObject
                o.takeIf { it["type"]?.jsonPrimitive?.contentOrNull in imageConditionTypes }
                    ?.get("image") as? JsonObject
            }
            ?.firstOrNull()
        // Image lookup order is imageData, image, then the imageData under the condition, posData
        // and nested condition. Because conditionImage falls back to the whole condition, a
        // condition without an image entry is still searched for imageData.
        val image = obj["imageData"] as? JsonObject
            ?: obj["image"] as? JsonObject
            ?: conditionImage?.get("imageData") as? JsonObject
            ?: posImage?.get("imageData") as? JsonObject
            ?: nestedImageCondition?.get("imageData") as? JsonObject
        // conditionImage is non-null whenever a condition object exists. Similarity and limitArea
        // from posData or a nested condition therefore apply only to actions with no condition
        // object.
        val imageInfo = conditionImage ?: posImage ?: nestedImageCondition
        // Only a top-level filters array is read here; filters on a condition are parsed by
        // readCondition for the action's own condition.
        val filters = readFilters(obj["filters"] as? JsonArray)
        // A top-level minSimilarPercent sets both colorSimilarity and imageSimilarity. Otherwise
        // each reads its own key, then defaults to 90 and 80. Text is never null: if every source
        // is missing, it is an empty string.
        return base.copy(
            type = type,
            imageData = image?.get("data")?.jsonPrimitive?.contentOrNull.orEmpty(),
            text = obj["text"]?.jsonPrimitive?.contentOrNull
                ?: (textCondition?.get("text") as? JsonObject)?.let { it["text"]?.jsonPrimitive?.contentOrNull }
                ?: (textCondition?.get("text") as? JsonPrimitive)?.contentOrNull.orEmpty(),
            color = parseColor(obj["color"]?.jsonPrimitive?.contentOrNull ?: condition?.get("color")?.jsonPrimitive?.contentOrNull ?: condition?.get("colorData")?.jsonPrimitive?.contentOrNull),
            colorSimilarity = obj["minSimilarPercent"]?.jsonPrimitive?.intOrNull ?: obj["colorSimilarity"]?.jsonPrimitive?.intOrNull ?: condition?.get("minSimilarPercent")?.jsonPrimitive?.intOrNull ?: 90,
            imageSimilarity = obj["minSimilarPercent"]?.jsonPrimitive?.intOrNull ?: obj["imageSimilarity"]?.jsonPrimitive?.intOrNull ?: imageInfo?.get("minSimilarPercent")?.jsonPrimitive?.intOrNull ?: 80,
            region = readRegion(obj["limitArea"]?.jsonPrimitive?.contentOrNull ?: imageInfo?.get("limitArea")?.jsonPrimitive?.contentOrNull),
            filters = filters,
            maxResults = obj["maxResults"]?.jsonPrimitive?.intOrNull ?: 1,
            offsetX = obj["offsetX"]?.jsonPrimitive?.intOrNull ?: 0,
            offsetY = obj["offsetY"]?.jsonPrimitive?.intOrNull ?: 0,
        )
    }

    /**
     * Each node field reads its main key, then an alias, then an empty string. Both depth bounds
     * default to 0, and directClick defaults to false.
     */
    private fun convertNode(obj: JsonObject, base: Action): Action {
        return base.copy(
            type = ActionType.CLICK_NODE,
            nodeId = obj["nodeId"]?.jsonPrimitive?.contentOrNull
                ?: obj["id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            nodeClass = obj["nodeClass"]?.jsonPrimitive?.contentOrNull
                ?: obj["className"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            nodeText = obj["nodeText"]?.jsonPrimitive?.contentOrNull
                ?: obj["text"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            nodeDepthMin = obj["depthMin"]?.jsonPrimitive?.intOrNull ?: 0,
            nodeDepthMax = obj["depthMax"]?.jsonPrimitive?.intOrNull ?: 0,
            nodeDirectClick = obj["directClick"]?.jsonPrimitive?.booleanOrNull ?: false
        )
    }

    /**
     * The name falls back to name and the value to expression. An unlisted or missing varType
     * becomes STRING.
     */
    private fun convertVar(obj: JsonObject, type: ActionType, base: Action): Action {
        return base.copy(
            type = type,
            varName = obj["varName"]?.jsonPrimitive?.contentOrNull
                ?: obj["name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            varValue = obj["value"]?.jsonPrimitive?.contentOrNull
                ?: obj["expression"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            varType = when (obj["varType"]?.jsonPrimitive?.contentOrNull) {
                "字符" -> VarType.STRING
                "数值" -> VarType.NUMBER
                "布尔" -> VarType.BOOL
                "图片" -> VarType.IMAGE
                "节点" -> VarType.NODE
                "文字" -> VarType.TEXT
                "坐标" -> VarType.COORD
                "颜色" -> VarType.COLOR
                "键值对象" -> VarType.DICT
                "数组(字符)" -> VarType.ARRAY_STR
                "数组(数值)" -> VarType.ARRAY_NUM
                "数组(脚本动作)" -> VarType.ARRAY_ACTION
                "屏幕区域" -> VarType.REGION
                "文件" -> VarType.FILE
                else -> VarType.STRING
            }
        )
    }

    /**
     * Wraps convertAction for callers that need one Action. Nested RUN_ACTIONS children stay
     * inside that action, so out holds at most one item, and any exception yields null.
     */
    private fun convertOne(obj: JsonObject, stats: Stats): Action? {
        return runCatching {
            val out = mutableListOf<Action>()
            convertAction(obj, out, stats, 0)
            out.firstOrNull()
        }.getOrNull()
    }

    /** 不带 type 的 condition：根据字段判别出 type。 */
    private fun directPayload(obj: JsonObject, stats: Stats): Condition? {
        // The checks are ordered, so an object with both text and color is treated as text, and
        // imageData or image wins over everything.
        val t = when {
            obj["imageData"] != null || obj["image"] != null -> "image"
            obj["text"] != null -> "text"
            obj["colorData"] != null || obj["color"] != null -> "color"
            obj["nodeId"] != null || obj["nodeClass"] != null -> "node"
            obj["aiLabel"] != null || obj["aiDesc"] != null -> "ai"
            obj["jsExpr"] != null || obj["expression"] != null -> "js"
            else -> return null
        }
        // The inferred type is put after all copied keys and replaces any existing type. An abort
        // object typed stop is therefore not sent back into the abort branch.
        val withType = buildJsonObject {
            for ((k, v) in obj) put(k, v)
            put("type", JsonPrimitive(t))
        }
        return readCondition(withType, stats)
    }

    /**
     * raw is typed Any? so map lookups can be passed straight in. Non-objects and objects without
     * a type return null without touching the skip count.
     */
    private fun readCondition(raw: Any?, stats: Stats): Condition? {
        val o = raw as? JsonObject ?: return null
        val type = o["type"]?.asPrimitive?.contentOrNull ?: return null
        // A condition may hold its image fields under image or directly on itself. imageData is
        // then looked up in the chosen object first and on the condition second.
        val img = (o["image"] as? JsonObject) ?: o
        val imageData = (img["imageData"] as? JsonObject) ?: (o["imageData"] as? JsonObject)
        // invert 只在用到它的分支里才读取
        val inv by lazy { o["invert"]?.jsonPrimitive?.booleanOrNull ?: false }
        // The random branch never reads inv, so invert has no effect on a random condition.
        return when (type) {
            "图片", "image" -> Condition(
                kind = ConditionKind.APPEAR_IMAGE, invert = inv,
                imageData = imageData?.get("data")?.jsonPrimitive?.contentOrNull.orEmpty(),
                imageSimilarity = img["minSimilarPercent"]?.jsonPrimitive?.intOrNull ?: 80,
                region = readRegion(img["limitArea"]?.jsonPrimitive?.contentOrNull),
                filters = readFilterList(o["filters"] ?: img["imageFilter"]),
                jsExpr = o["jsExpr"]?.jsonPrimitive?.contentOrNull.orEmpty()
            )
            "文字", "textFount", "text" -> {
                val textObj = o["text"] as? JsonObject
                // text may be an object with its own text and limitArea, or a plain string.
                val t = textObj?.get("text")?.jsonPrimitive?.contentOrNull
                    ?: (o["text"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                Condition(
                    kind = ConditionKind.APPEAR_TEXT, invert = inv,
                    text = t,
                    textRegex = o["textRegex"]?.jsonPrimitive?.booleanOrNull ?: false,
                    region = readRegion(textObj?.get("limitArea")?.jsonPrimitive?.contentOrNull
                        ?: o["limitArea"]?.jsonPrimitive?.contentOrNull),
                    filters = readFilterList(o["filters"] ?: (o["text"] as? JsonObject)?.get("filter"))
                )
            }
            "颜色", "colorFound", "color" -> {
                // colorData may supply color, similarPercent, x, y and limitArea, but the
                // top-level keys take precedence.
                val cd = o["colorData"] as? JsonObject
                // Coordinates drop a trailing percent sign, so "50%" gives 50.0. Absent or
                // unparsable coordinates become -1.0, and similarity defaults to 90.
                Condition(
                    kind = ConditionKind.APPEAR_COLOR, invert = inv,
                    color = parseColor(o["color"]?.jsonPrimitive?.contentOrNull
                        ?: cd?.get("color")?.jsonPrimitive?.contentOrNull),
                    colorSimilarity = o["colorSimilarity"]?.jsonPrimitive?.intOrNull
                        ?: o["minSimilarPercent"]?.jsonPrimitive?.intOrNull
                        ?: cd?.get("similarPercent")?.jsonPrimitive?.intOrNull ?: 90,
                    coordX = o["coordX"]?.jsonPrimitive?.doubleOrNull
                        ?: cd?.get("x")?.jsonPrimitive?.contentOrNull
                            ?.removeSuffix("%")?.toDoubleOrNull() ?: -1.0,
                    coordY = o["coordY"]?.jsonPrimitive?.doubleOrNull
                        ?: cd?.get("y")?.jsonPrimitive?.contentOrNull
                            ?.removeSuffix("%")?.toDoubleOrNull() ?: -1.0,
                    region = readRegion(o["limitArea"]?.jsonPrimitive?.contentOrNull
                        ?: cd?.get("limitArea")?.jsonPrimitive?.contentOrNull)
                )
            }
            "节点", "node" -> Condition(
                kind = ConditionKind.APPEAR_NODE, invert = inv,
                nodeId = o["nodeId"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                nodeClass = o["nodeClass"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                nodeText = o["nodeText"]?.jsonPrimitive?.contentOrNull.orEmpty()
            )
            "多个条件", "conditionSet", "multi" -> {
                // Children are read recursively with the same Stats. A child that is not an object
                // or has no type is left out silently, while one with an unknown type is left out
                // and counted.
                val children = (o["conditions"] as? JsonArray)?.mapNotNull { readCondition(it, stats) } ?: emptyList()
                // Combine values not listed here fall back to ALL. The required count defaults to
                // 1 when none of matchCount, satisfyCount or satisfyNum is given.
                Condition(
                    kind = ConditionKind.COMBINE, invert = inv,
                    combine = when (o["satisfyMode"]?.jsonPrimitive?.contentOrNull
                        ?: o["matchMode"]?.jsonPrimitive?.contentOrNull) {
                        "and", "\u5168\u90e8\u6ee1\u8db3" -> Combine.ALL
                        "count", "\u6307\u5b9a\u4e2a\u6570", "\u6ee1\u8db3\u6307\u5b9a\u4e2a\u6570" -> Combine.N
                        "or", "\u4e00\u4e2a\u6ee1\u8db3", "\u6ee1\u8db3\u4e00\u4e2a" -> Combine.ANY
                        else -> Combine.ALL
                    },
                    runCountLimit = o["matchCount"]?.jsonPrimitive?.intOrNull
                        ?: o["satisfyCount"]?.jsonPrimitive?.intOrNull
                        ?: o["satisfyNum"]?.jsonPrimitive?.intOrNull ?: 1,
                    children = children
                )
            }
            "中止", "stop", "break", "\u4e2d\u6b62\u6761\u4ef6", "\u505c\u6b62\u6761\u4ef6", "breakCondition" -> {
                // 子条件依次取 `condition`/`child`/`breakCondition`/`payload` 字段；
                // 都解析不出时退回 directPayload 直接读取同级字段。
                val sub = (o["condition"] ?: o["child"] ?: o["breakCondition"] ?: o["payload"])
                    ?.let { readCondition(it, stats) }
                    ?: directPayload(o, stats)
                // An abort condition with no readable child still yields an ABORT, with an empty
                // child list.
                Condition(kind = ConditionKind.ABORT, invert = inv,
                    children = listOfNotNull(sub))
            }
            "JS表达式", "js" -> Condition(
                kind = ConditionKind.JS_EXPR, invert = inv,
                jsExpr = o["jsExpr"]?.jsonPrimitive?.contentOrNull
                    ?: o["expression"]?.jsonPrimitive?.contentOrNull.orEmpty()
            )
            "运行时间", "定时", "timeAfter" -> Condition(
                kind = ConditionKind.AFTER_TIME, invert = inv,
                afterTimeMs = parseTimeValue(o["timeValue"]?.jsonPrimitive?.contentOrNull)
            )
            "随机", "random" -> Condition(
                kind = ConditionKind.RANDOM,
                randomPercent = o["randomPercent"]?.jsonPrimitive?.intOrNull ?: 50
            )
            "aiFound", "AI识别", "智能识别", "AI找目标", "ai" -> Condition(
                kind = ConditionKind.APPEAR_AI, invert = inv,
                aiLabel = o["aiLabel"]?.jsonPrimitive?.contentOrNull
                    ?: o["aiDesc"]?.jsonPrimitive?.contentOrNull
                    ?: o["text"]?.jsonPrimitive?.contentOrNull
                    ?: o["desc"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                aiThreshold = o["aiThreshold"]?.jsonPrimitive?.intOrNull
                    ?: o["minSimilarPercent"]?.jsonPrimitive?.intOrNull ?: 50,
                region = readRegion(o["limitArea"]?.jsonPrimitive?.contentOrNull)
            )
            // 未识别的类型计入 skipped
            else -> { stats.skipped++; null }
        }
    }

    /**
     * These are shorthand readers for flat fields: a missing key gives null, 0 or false.
     */
    private fun JsonObject.str(key: String): String? =
        this[key]?.jsonPrimitive?.contentOrNull

    private fun JsonObject.int(key: String): Int =
        this[key]?.jsonPrimitive?.intOrNull ?: 0

    private fun JsonObject.bool(key: String): Boolean =
        this[key]?.jsonPrimitive?.booleanOrNull ?: false

    /**
     * Used by parseTimeValue for year-month-day hour:minute:second text with a space between the
     * date and the time.
     */
    private val TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    /**
     * Each element is converted with a fresh Stats, so skipped listener steps never reach the
     * import note. Elements that fail to convert are dropped.
     */
    private fun readActionList(obj: JsonObject, key: String): List<Action> {
        val arr = obj[key] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { convertOne(it.jsonObject, Stats()) }
    }

    /**
     * The callbacks object is checked before the host object. Only a single JSON object is
     * converted, so an array or primitive value gives an empty list.
     */
    private fun readCallbackActions(callbacks: JsonObject?, fallback: JsonObject, key: String): List<Action> {
        val cb = callbacks?.get(key) ?: fallback[key] ?: return emptyList()
        return listOfNotNull((cb as? JsonObject)?.let { convertOne(it, Stats()) })
    }

    private fun readListeners(obj: JsonObject): Listeners {
        // scriptCallbacks takes precedence over globalCallbacks.
        val cb = obj["scriptCallbacks"]?.jsonObject ?: obj["globalCallbacks"]?.jsonObject
        // Where a listener list and a callback both exist for the same slot, the list's actions
        // come first, followed by the callback's single action.
        return Listeners(
            beforeAction = readActionList(obj, "listenerBefore"),
            afterAction = readActionList(obj, "listenerAfter") + readCallbackActions(cb, obj, "afterExecFinish"),
            onActionFail = readActionList(obj, "listenerFail"),
            onActionOk = readActionList(obj, "listenerOk") + readCallbackActions(cb, obj, "afterConditionSuc"),
            beforeList = readActionList(obj, "listenerListBefore"),
            afterList = readActionList(obj, "listenerListAfter"),
            beforeScript = readActionList(obj, "listenerScriptBefore") + readCallbackActions(cb, obj, "beforeScript"),
            afterScript = readActionList(obj, "listenerScriptAfter") + readCallbackActions(cb, obj, "afterExecSuc"),
            beforeConditionCheck = readCallbackActions(cb, obj, "beforeCondition"),
            onConditionFail = readCallbackActions(cb, obj, "afterConditionFail"),
        )
    }

    /**
     * # and 0x prefixes are removed in that order, so "#FF0000" becomes ff0000, which is 16711680.
     * Empty or non-hex input gives 0.
     */
    private fun parseColor(hex: String?): Long {
        val clean = hex?.trim()?.removePrefix("#")?.removePrefix("0x")?.lowercase().orEmpty()
        if (clean.isEmpty()) return 0L
        return clean.toLongOrNull(16) ?: 0L
    }

    private fun readFilters(raw: JsonArray?): List<ImageFilter> {
        if (raw == null) return emptyList()
        // Filters with an unrecognised type are dropped without being counted as skipped.
        return raw.mapNotNull { el ->
            val o = el.jsonObject
            val kind = when (o.str("type")) {
                "RGB滤镜" -> FilterKind.RGB
                "亮度滤镜" -> FilterKind.BRIGHTNESS
                "反相滤镜" -> FilterKind.INVERT
                "灰度", "灰度滤镜", "gray", "grey" -> FilterKind.GRAY
                "对比度滤镜" -> FilterKind.CONTRAST
                "轮廓滤镜" -> FilterKind.CONTOUR
                "黑白", "黑白滤镜", "bw" -> FilterKind.BLACK_WHITE
                "颜色替换" -> FilterKind.COLOR_REPLACE
                else -> return@mapNotNull null
            }
            // Numeric parameters default to 0 except threshold, which defaults to 127; both colors
            // go through parseColor.
            ImageFilter(
                kind = kind,
                r = o.int("r"),
                g = o.int("g"),
                b = o.int("b"),
                brightness = o.int("brightness"),
                contrast = o.int("contrast"),
                threshold = o["threshold"]?.jsonPrimitive?.intOrNull ?: 127,
                fromColor = parseColor(o.str("fromColor")),
                toColor = parseColor(o.str("toColor")),
            )
        }
    }

    /** 可为滤镜数组，也可为单个滤镜对象 */
    private fun readFilterList(raw: Any?): List<ImageFilter> = when (raw) {
        is JsonArray -> readFilters(raw)
        is JsonObject -> readFilters(JsonArray(listOf(raw)))
        else -> emptyList()
    }

    /** `time`：纯数字原样返回，否则按 TIME_FORMAT 或 ISO 格式解析，失败为 0 */
    private fun parseTimeValue(raw: String?): Long {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return 0L
        // A plain number is taken to be milliseconds already, so "90000" returns 90000.
        v.toLongOrNull()?.let { return it }
        return runCatching {
            // Date-time text is read in the device's default time zone and converted to epoch
            // milliseconds. The fallback accepts ISO text with T between date and time, and text
            // in neither format gives 0.
            LocalDateTime.parse(v, TIME_FORMAT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrElse { runCatching { LocalDateTime.parse(v).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrDefault(0L) }
    }

    /** 四个数值，允许百分号、逗号/空格分隔 */
    private fun readRegion(raw: String?): Region {
        // Splits on runs of whitespace, ASCII commas or full-width commas and strips a trailing
        // percent sign from each part, so "10%, 20% 30，40" becomes Region(10.0, 20.0, 30.0, 40.0).
        val parts = raw?.split(Regex("[\\s,，]+"))
            ?.map { it.trim().removeSuffix("%") }
            ?.filter { it.isNotEmpty() }
        // Fewer than four parts, including null input, gives the default Region. Parts past the
        // fourth are ignored.
        if (parts == null || parts.size < 4) return Region()
        // The return inside map leaves readRegion, so any non-numeric value among the first four
        // discards the whole region.
        val nums = parts.take(4).map { it.toDoubleOrNull() ?: return Region() }
        return Region(nums[0], nums[1], nums[2], nums[3])
    }

    private fun convertVariables(raw: JsonArray?): List<VariableDef> {
        if (raw == null) return emptyList()
        return raw.mapNotNull { el ->
            val o = el.jsonObject
            val name = o.str("name")?.trim().orEmpty()
            // Entries whose name is empty after trimming are dropped. Every other field defaults
            // to empty text or false.
            if (name.isEmpty()) return@mapNotNull null
            VariableDef(
                name = name,
                display = o.str("display").orEmpty(),
                value = o.str("value").orEmpty(),
                expression = o.str("expression").orEmpty(),
                requireInput = o.bool("requireInput"),
                description = o.str("description").orEmpty(),
            )
        }
    }

    private fun buildNote(stats: Stats, zjs: Boolean = false): String {
        val count = stats.skipped
        val parts = mutableListOf<String>()
        if (stats.repaired) parts.add("文件疑似被截断，仅导入可见部分")
        if (zjs) parts.add("行分隔脚本（.zjs）")
        if (count > 0) parts.add("已跳过 $count 个不支持的步骤")
        // Parts are joined with a full-width semicolon and wrapped in full-width parentheses, and
        // with nothing to report the note is empty. A line-delimited import with two skips yields
        // the format marker followed by the skip count.
        return if (parts.isEmpty()) "" else "（${parts.joinToString("；")}）"
    }

    /** unit 1 为秒，2 为分钟，其余按毫秒原样返回 */
    private fun convertDelay(value: Long, unit: Int): Long = when (unit) {
        // For example, 3 with unit 1 gives 3000 ms and 3 with unit 2 gives 180000 ms, while unit 0
        // or any other value leaves 3.
        1 -> value * 1000L
        2 -> value * 60000L
        else -> value
    }
}
