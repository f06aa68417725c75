package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Condition
import dev.nymph.auto.core.model.Listeners
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.model.VariableDef
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 分享码导入：支持整段 JSON 脚本与逐行（首行脚本头、后续每行一个动作）两种格式。
 *
 * 解析宽松（[lenientJson]）：转换失败的动作计入跳过数，无有效动作返回 null。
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

    private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    public fun import_(raw: String, curVerCode: Int): Importer.Result? {
        // Text that fails to parse as one JSON object, including a top-level array, is retried as
        // the line format.
        val obj = runCatching { lenientJson.parseToJsonElement(raw).jsonObject }.getOrNull()
        return if (obj != null) importWhole(obj, curVerCode)
        else importLineDelimited(raw, curVerCode)
    }

    /** 整段脚本：脚本本体依次取 script → scriptBean → 根对象。 */
    private fun importWhole(root: JsonObject, curVerCode: Int): Importer.Result? {
        val node = (root["script"]?.jsonObject ?: root["scriptBean"]?.jsonObject ?: root)
        val minVerCode = node["minVerCode"]?.jsonPrimitive?.intOrNull ?: 0
        // A script needing a newer version than curVerCode is refused outright rather than
        // imported partially.
        if (minVerCode > curVerCode) return null
        val stats = Stats()
        val actions = ArrayList<Action>()
        // 动作数组依次取 actions → actionList → config
        val actionArray = node["actions"]?.jsonArray ?: (node["actionList"] ?: node["config"])?.jsonArray
        actionArray?.forEach { el ->
            el.jsonObject.takeIf { it.isNotEmpty() }?.let {
                runCatching { convertAction(it, actions, stats, 0) }
                    .onFailure { stats.skipped++ }
            }
        }
        // If every action failed, the result is null even though skips were counted.
        if (actions.isEmpty()) return null
        val name = node["name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty().ifEmpty { "导入脚本" }
        val intro = node["description"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        // 宽高优先 screenWidth/screenHeight，其次 lastSaveScreenWidth/Height，缺省 0
        val w = node["screenWidth"]?.jsonPrimitive?.intOrNull ?: node["lastSaveScreenWidth"]?.jsonPrimitive?.intOrNull ?: 0
        val h = node["screenHeight"]?.jsonPrimitive?.intOrNull ?: node["lastSaveScreenHeight"]?.jsonPrimitive?.intOrNull ?: 0
        // A negative repeat count is clamped to 0.
        val repeat = readRepeatCount(node, 1).first.coerceAtLeast(0)
        val variables = convertVariables(node["variables"] as? JsonArray)
        val listeners = readListeners(node)
        // The first of these three keys present wins, in this order.
        val abortCondition = readCondition(
            node["abortCondition"] ?: node["breakCondition"] ?: node["stopCondition"],
            stats,
        )
        val script = Script(
            name = name, user = 1, minVerCode = minVerCode,
            screenWidth = w, screenHeight = h,
            loop = repeat, intro = intro, variables = variables, actions = actions,
            listeners = listeners,
            abortCondition = abortCondition,
        )
        return Importer.Result(script, buildNote(stats))
    }

    /** 逐行导入：首行脚本头，后续每行一个动作对象。 */
    private fun importLineDelimited(raw: String, curVerCode: Int): Importer.Result? {
        // Trimming also strips a trailing '\r', so CRLF text splits the same way. Blank lines are
        // dropped before counting.
        val lines = raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        // A header plus at least one action line is required.
        if (lines.size < 2) return null
        // Any line that is not a JSON object returns null from the whole import, because the
        // return inside the inline map leaves the function, not just the lambda.
        val parsed = lines.map { runCatching { lenientJson.parseToJsonElement(it).jsonObject }.getOrNull() ?: return null }
        // 首行像单个动作（有 type 却无 minVerCode/description）时不当作脚本头
        val head = parsed.first()
        // A first line that looks like a single action (has type but neither minVerCode nor
        // description) rejects the whole text instead of being read as the header.
        if (head.containsKey("type") && !head.containsKey("minVerCode") && !head.containsKey("description")) {
            return null
        }
        val minVerCode = head["minVerCode"]?.jsonPrimitive?.intOrNull ?: 0
        if (minVerCode > curVerCode) return null
        val stats = Stats()
        val actions = ArrayList<Action>()
        parsed.drop(1).forEach { line ->
            runCatching { convertAction(line, actions, stats, 0) }.onFailure { stats.skipped++ }
        }
        if (actions.isEmpty()) return null
        val headName = head["name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        // The name falls back to the description, then to "导入脚本". For example, name "" with
        // description "daily" gives "daily".
        val name = headName.ifEmpty { head["description"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty() }
            .ifEmpty { "导入脚本" }
        val intro = head["description"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        // The line-format header reads only the lastSave dimensions, not screenWidth/screenHeight.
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
            name = name, user = 1, minVerCode = minVerCode,
            screenWidth = w, screenHeight = h,
            loop = repeat, intro = intro, variables = variables, actions = actions,
            listeners = listeners,
            abortCondition = abortCondition,
        )
        // The line-format flag is passed so the note can reflect which format was read.
        return Importer.Result(script, buildNote(stats, lineDelimited = true))
    }
}
