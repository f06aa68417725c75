package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Condition
import dev.nymph.auto.core.model.VarType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// intOrNull / booleanOrNull come from this package's own JSON extensions.
object ZdjlImporter {

    /** 转换统计的可变容器，在 convert* 调用间共享。 */
    private class Stats(var skipped: Int = 0, var repaired: Boolean = false)

    /**
     * Each field prefers its own key, then a shorter alias, then empty; missing depths default to
     * 0 and directClick to false.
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
            depthMin = obj["depthMin"]?.jsonPrimitive?.intOrNull ?: 0,
            depthMax = obj["depthMax"]?.jsonPrimitive?.intOrNull ?: 0,
            directClick = obj["directClick"]?.jsonPrimitive?.booleanOrNull ?: false
        )
    }

    /**
     * A missing or unrecognized varType falls back to STRING.
     */
    private fun convertVar(obj: JsonObject, type: ActionType, base: Action): Action {
        return base.copy(
            type = type,
            varName = obj["varName"]?.jsonPrimitive?.contentOrNull
                ?: obj["name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            value = obj["value"]?.jsonPrimitive?.contentOrNull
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

    private fun convertOne(obj: JsonObject, stats: Stats): Action? {
        // Any exception during conversion is swallowed and yields null instead of aborting the
        // import.
        return runCatching {
            val out2 = mutableListOf<Action>()
            convertAction(obj, out2, stats, 0)
            // Only the first produced action is kept; any further ones are dropped.
            out2.firstOrNull()
        }.getOrNull()
    }

    /** 不带 type 的 condition：根据字段判别出 type。 */
    private fun directPayload(obj: JsonObject, stats: Stats): Condition? {
        // Checks run in this order, so an object with both image and text fields becomes an image
        // condition, and text wins over color.
        val t = when {
            obj["imageData"] != null || obj["image"] != null -> "image"
            obj["text"] != null -> "text"
            obj["colorData"] != null || obj["color"] != null -> "color"
            obj["nodeId"] != null || obj["nodeClass"] != null -> "node"
            obj["aiLabel"] != null || obj["aiDesc"] != null -> "ai"
            obj["jsExpr"] != null || obj["expression"] != null -> "js"
            else -> return null
        }
        val withType = buildJsonObject {
            for ((k, v) in obj) put(k, v)
            // Added last so it replaces any "type" already copied from obj.
            put("type", JsonPrimitive(t))
        }
        return readCondition(withType, stats)
    }
}
