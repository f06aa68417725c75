/*
 * Converts a JSON document whose root holds a "scriptBean" object into a Script, returning null
 * when that structure is missing or no usable action comes out. Each "config" entry is dispatched
 * on its numeric "type": 10 becomes a REPLAY action from its gesture points, 0 becomes a TAP in
 * percentage units, and other types are skipped. Actions keep config order, and the bean's name
 * and screen size become the script's title and reference size.
 */
package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.CoordUnit
import dev.nymph.auto.core.model.PathPoint
import dev.nymph.auto.core.model.Script
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ScriptBeanImporter {

    fun import(raw: String, curVerCode: Int): Importer.Result? {
        // A parse failure or a root that is not an object both give null instead of an exception.
        val root = runCatching { LenientJson.parseToJsonElement(raw) as? JsonObject }.getOrNull()
            ?: return null
        val sb = root["scriptBean"]?.jsonObject ?: return null
        val config = sb["config"] as? JsonArray ?: return null

        val actions = mutableListOf<Action>()
        for (el in config) {
            val o = el.jsonObject
            // The type is read as text and then parsed, so 10 and "10" both match; a missing or
            // non-numeric type skips the entry.
            val type = o["type"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
            when (type) {
                10 -> { // recorded gesture path
                    val gestures = (o["gestureActions"] as? JsonArray) ?: continue
                    val path = gestures.mapNotNull { g ->
                        val go = g.jsonObject
                        // A point without a parsable x or y is dropped instead of failing the
                        // whole path; a missing eventTime counts as 0.
                        val x = go["x"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: return@mapNotNull null
                        val y = go["y"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
                        if (y != null) {
                            val dt = go["eventTime"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
                            PathPoint(x, y, dt)
                        } else null
                    }
                    // A gesture whose points were all dropped adds no action.
                    if (path.isNotEmpty()) {
                        actions.add(Action(type = ActionType.REPLAY, path = path))
                    }
                }
                0 -> { // tap at a single point
                    val point = o["point"]?.jsonObject
                    val x = point?.get("x")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
                    val y = if (x != null) point?.get("y")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() else null
                    if (x != null && y != null) {
                        // Count defaults to 1 and is clamped, so 0 becomes 1 and 5000 becomes
                        // 1000; delay defaults to 1000 ms.
                        val times = (o["count"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 1).coerceIn(1, 1000)
                        val delay = o["delay"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 1000L
                        actions.add(
                            Action(
                                type = ActionType.TAP,
                                unit = CoordUnit.PCT,
                                x = x,
                                y = y,
                                times = times,
                                waitMs = delay
                            )
                        )
                    }
                }
            }
        }

        // Input that yields no actions returns null, like malformed input.
        if (actions.isEmpty()) return null

        // A blank or missing name falls back to a fixed default, and missing screen sizes become
        // 0.
        val name = sb["name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty().ifEmpty { "导入脚本" }
        val screenWidth = sb["screenWidth"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
        val screenHeight = sb["screenHeight"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0

        val script = Script(
            name = name,
            refWidth = screenWidth,
            refHeight = screenHeight,
            actions = actions
        )
        return Importer.Result(script, "（scriptBean 方言导入）")
    }
}
