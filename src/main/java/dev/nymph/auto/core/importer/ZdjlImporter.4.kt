package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Finger
import dev.nymph.auto.core.model.PathPoint
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ZdjlImporter {

    /** Build the imported multi-finger action; only the first ten fingers are kept. */
    private fun convertMultiFinger(obj: JsonObject, base: Action): Action {
        // A "gestures" value that is present but not an array throws; an absent one yields no
        // fingers.
        val gestures = obj["gestures"]?.jsonArray
        val fingers = gestures.orEmpty()
            .map {
                val g = it.jsonObject
                Finger(
                    points = g["points"]?.jsonArray.orEmpty().map { p ->
                        val po = p.jsonObject
                        val x = readCoordValue(po["x"]?.jsonPrimitive?.contentOrNull).first
                        val y = readCoordValue(po["y"]?.jsonPrimitive?.contentOrNull).first
                        // A point without tMs is placed at time 0.
                        val t = po["tMs"]?.jsonPrimitive?.getLongOrNull() ?: 0L
                        PathPoint(x, y, t)
                    },
                    startDelay = g["startDelay"]?.jsonPrimitive?.getLongOrNull() ?: 0L,
                )
            }
            .take(10)
        // Every gesture is parsed before the cut, so a malformed entry past the tenth still
        // throws.
        return base.copy(type = ActionType.MULTI_FINGER, fingers = fingers)
    }

    /** Convert an image, text or color search node into an Action of the given type. */
    private fun convertVisual(obj: JsonObject, type: ActionType, base: Action): Action {
        val imageConditionTypes = setOf("image", "图片")
        val textConditionTypes = setOf("text", "文字", "textFount")
        val condition = obj["condition"] as? JsonObject
        // Only a condition whose type is "image" carries its data under `.image`;
        // otherwise the root `condition` itself is used.
        val conditionImage = condition?.takeIf { it["type"]?.jsonPrimitive?.contentOrNull in imageConditionTypes }
            ?.get("image") as? JsonObject ?: condition
        val textCondition = condition?.takeIf { it["type"]?.jsonPrimitive?.contentOrNull in textConditionTypes }
        val posImage = (obj["posData"] as? JsonObject)
            ?.takeIf { it["type"]?.jsonPrimitive?.contentOrNull in imageConditionTypes }
        // The lazy sequence stops at the first image entry, so later items are never cast, but a
        // non-object item before it throws.
        val nestedImageCondition = condition?.get("conditions")
            ?.let { it as? JsonArray }
            ?.asSequence()
            ?.mapNotNull { item ->
                val o = item.jsonObject
                o.takeIf { it["type"]?.jsonPrimitive?.contentOrNull in imageConditionTypes }
                    ?.get("image") as? JsonObject
            }
            ?.firstOrNull()
        // Image data is looked up at the top level first, then in the condition, posData and
        // nested conditions, in that order.
        val image = obj["imageData"] as? JsonObject
            ?: obj["image"] as? JsonObject
            ?: conditionImage?.get("imageData") as? JsonObject
            ?: posImage?.get("imageData") as? JsonObject
            ?: nestedImageCondition?.get("imageData") as? JsonObject
        // Its minSimilarPercent and limitArea are used only when the top-level keys are absent.
        val imageInfo = conditionImage ?: posImage ?: nestedImageCondition
        val filters = readFilters(obj["filters"] as? JsonArray)
        // A top-level minSimilarPercent sets both colorTolerance and imageThreshold. Otherwise
        // each reads its own key, then defaults to 90 and 80. Text is never null: if every source
        // is missing, it is an empty string.
        return base.copy(
            type = type,
            imageBase64 = image?.get("data")?.jsonPrimitive?.contentOrNull.orEmpty(),
            text = obj["text"]?.jsonPrimitive?.contentOrNull
                ?: (textCondition?.get("text") as? JsonObject)?.let { it["text"]?.jsonPrimitive?.contentOrNull }
                ?: (textCondition?.get("text") as? JsonPrimitive)?.contentOrNull.orEmpty(),
            color0 = parseColor(obj["color"]?.jsonPrimitive?.contentOrNull ?: condition?.get("color")?.jsonPrimitive?.contentOrNull ?: condition?.get("colorData")?.jsonPrimitive?.contentOrNull),
            colorTolerance = obj["minSimilarPercent"]?.jsonPrimitive?.getIntOrNull() ?: obj["colorSimilarity"]?.jsonPrimitive?.getIntOrNull() ?: condition?.get("minSimilarPercent")?.jsonPrimitive?.getIntOrNull() ?: 90,
            imageThreshold = obj["minSimilarPercent"]?.jsonPrimitive?.getIntOrNull() ?: obj["imageSimilarity"]?.jsonPrimitive?.getIntOrNull() ?: imageInfo?.get("minSimilarPercent")?.jsonPrimitive?.getIntOrNull() ?: 80,
            region = readRegion(obj["limitArea"]?.jsonPrimitive?.contentOrNull ?: imageInfo?.get("limitArea")?.jsonPrimitive?.contentOrNull),
            filters = filters,
            maxResults = obj["maxResults"]?.jsonPrimitive?.getIntOrNull() ?: 1,
            offsetX = obj["offsetX"]?.jsonPrimitive?.getIntOrNull() ?: 0,
            offsetY = obj["offsetY"]?.jsonPrimitive?.getIntOrNull() ?: 0,
        )
    }
}
