package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Combine
import dev.nymph.auto.core.model.Condition
import dev.nymph.auto.core.model.ConditionKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Stateless object. Per-import counters live in a Stats instance that callers pass down, so each
 * import keeps its own counts.
 */
object ZdjlImporter {

    /**
     * One Stats is shared by every nested readCondition call, so skipped totals unknown types at
     * any depth.
     */
    private class Stats(var skipped: Int = 0, var repaired: Boolean = false)

    private fun readCondition(raw: Any?, stats: Stats): Condition? {
        /**
         * Non-object input returns null without counting as skipped. Only an unrecognised type
         * string increments skipped.
         */
        val o = raw as? JsonObject ?: return null
        /**
         * A missing or unreadable "type" also returns null uncounted.
         */
        val type = o["type"]?.asPrimitive?.contentOrNull ?: return null
        /**
         * With no "image" object, the image fields are read from the top-level object itself.
         */
        val img = (o["image"] as? JsonObject) ?: o
        /**
         * imageData is looked up in img first, then at top level.
         */
        val imageData = (img["imageData"] as? JsonObject) ?: (o["imageData"] as? JsonObject)
        // invert 只在用到它的分支里才读取
        val inv by lazy { o["invert"]?.jsonPrimitive?.booleanOrNull ?: false }
        /**
         * Type names match exactly and are case-sensitive. Each branch accepts several aliases for
         * the same kind.
         */
        return when (type) {
            "图片", "image" -> Condition(
                kind = ConditionKind.APPEAR_IMAGE, invert = inv,
                imageBase64 = imageData?.get("data")?.jsonPrimitive?.contentOrNull.orEmpty(),
                minSimilarPercent = img["minSimilarPercent"]?.jsonPrimitive?.intOrNull ?: 80,
                limitArea = readRegion(img["limitArea"]?.jsonPrimitive?.contentOrNull),
                filters = readFilterList(o["filters"] ?: img["imageFilter"]),
                jsExpr = o["jsExpr"]?.jsonPrimitive?.contentOrNull.orEmpty()
            )
            "文字", "textFount", "text" -> {
                // "text" may be a nested object carrying text, limitArea and filter, or a plain
                // string. In the string case textObj is null.
                val textObj = o["text"] as? JsonObject
                // A missing text becomes an empty string, not null.
                val t = textObj?.get("text")?.jsonPrimitive?.contentOrNull
                    ?: (o["text"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                Condition(
                    kind = ConditionKind.APPEAR_TEXT, invert = inv,
                    text = t,
                    textRegex = o["textRegex"]?.jsonPrimitive?.booleanOrNull ?: false,
                    limitArea = readRegion(textObj?.get("limitArea")?.jsonPrimitive?.contentOrNull
                        ?: o["limitArea"]?.jsonPrimitive?.contentOrNull),
                    filters = readFilterList(o["filters"] ?: (o["text"] as? JsonObject)?.get("filter"))
                )
            }
            "颜色", "colorFound", "color" -> {
                // Top-level keys win over the same values inside colorData.
                val cd = o["colorData"] as? JsonObject
                // Coordinates drop a trailing "%", so "50%" becomes 50.0. An absent coordinate
                // becomes -1.0.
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
                    limitArea = readRegion(o["limitArea"]?.jsonPrimitive?.contentOrNull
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
                // Children that fail to parse are dropped. A missing or empty "conditions" array
                // gives an empty child list.
                val children = (o["conditions"] as? JsonArray)?.mapNotNull { readCondition(it, stats) } ?: emptyList()
                // An absent or unrecognised mode falls back to ALL. n defaults to 1 and is read
                // whatever the mode.
                Condition(
                    kind = ConditionKind.COMBINE, invert = inv,
                    combine = when (o["satisfyMode"]?.jsonPrimitive?.contentOrNull
                        ?: o["matchMode"]?.jsonPrimitive?.contentOrNull) {
                        "and", "\u5168\u90e8\u6ee1\u8db3" -> Combine.ALL
                        "count", "\u6307\u5b9a\u4e2a\u6570", "\u6ee1\u8db3\u6307\u5b9a\u4e2a\u6570" -> Combine.N
                        "or", "\u4e00\u4e2a\u6ee1\u8db3", "\u6ee1\u8db3\u4e00\u4e2a" -> Combine.ANY
                        else -> Combine.ALL
                    },
                    n = o["matchCount"]?.jsonPrimitive?.intOrNull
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
                // If no sub-condition can be read, the ABORT condition has no children.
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
                timeSinceStartMs = parseTimeValue(o["timeValue"]?.jsonPrimitive?.contentOrNull)
            )
            "随机", "random" -> Condition(
                kind = ConditionKind.RANDOM,
                randomPercent = o["randomPercent"]?.jsonPrimitive?.intOrNull ?: 50
            )
            "aiFound", "AI识别", "智能识别", "AI找目标", "ai" -> Condition(
                kind = ConditionKind.APPEAR_AI, invert = inv,
                aiDesc = o["aiLabel"]?.jsonPrimitive?.contentOrNull
                    ?: o["aiDesc"]?.jsonPrimitive?.contentOrNull
                    ?: o["text"]?.jsonPrimitive?.contentOrNull
                    ?: o["desc"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                aiThreshold = o["aiThreshold"]?.jsonPrimitive?.intOrNull
                    ?: o["minSimilarPercent"]?.jsonPrimitive?.intOrNull ?: 50,
                limitArea = readRegion(o["limitArea"]?.jsonPrimitive?.contentOrNull)
            )
            // 未识别的类型计入 skipped
            else -> { stats.skipped++; null }
        }
    }

}
