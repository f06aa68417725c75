package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.FilterKind
import dev.nymph.auto.core.model.ImageFilter
import dev.nymph.auto.core.model.Listeners
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.model.VariableDef
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ZdjlImporter {

    private class Stats(var skipped: Int = 0, var repaired: Boolean = false)

    /**
     * A key holding an array or object throws instead of giving null.
     */
    private fun JsonObject.str(key: String): String? =
        this[key]?.jsonPrimitive?.contentOrNull

    private fun JsonObject.int(key: String): Int =
        this[key]?.jsonPrimitive?.intOrNull ?: 0

    private fun JsonObject.bool(key: String): Boolean =
        this[key]?.jsonPrimitive?.booleanOrNull ?: false

    private val TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    private fun readActionList(obj: JsonObject, key: String): List<Action> {
        val arr = obj[key] as? JsonArray ?: return emptyList()
        // Each action gets its own throwaway Stats, so skips or repairs seen inside listener
        // actions never reach the import note.
        return arr.mapNotNull { convertOne(it.jsonObject, Stats()) }
    }

    private fun readCallbackActions(callbacks: JsonObject?, fallback: JsonObject, key: String): List<Action> {
        // A key in the callbacks object wins over the same key at top level. Only a single object
        // is accepted; any other value gives no action.
        val cb = callbacks?.get(key) ?: fallback[key] ?: return emptyList()
        return listOfNotNull((cb as? JsonObject)?.let { convertOne(it, Stats()) })
    }

    private fun readListeners(obj: JsonObject): Listeners {
        // When scriptCallbacks is present, globalCallbacks is ignored entirely.
        val cb = obj["scriptCallbacks"]?.jsonObject ?: obj["globalCallbacks"]?.jsonObject
        return Listeners(
            before = readActionList(obj, "listenerBefore"),
            after = readActionList(obj, "listenerAfter") + readCallbackActions(cb, obj, "afterExecFinish"),
            fail = readActionList(obj, "listenerFail"),
            ok = readActionList(obj, "listenerOk") + readCallbackActions(cb, obj, "afterConditionSuc"),
            listBefore = readActionList(obj, "listenerListBefore"),
            listAfter = readActionList(obj, "listenerListAfter"),
            scriptBefore = readActionList(obj, "listenerScriptBefore") + readCallbackActions(cb, obj, "beforeScript"),
            scriptAfter = readActionList(obj, "listenerScriptAfter") + readCallbackActions(cb, obj, "afterExecSuc"),
            beforeCondition = readCallbackActions(cb, obj, "beforeCondition"),
            afterConditionFail = readCallbackActions(cb, obj, "afterConditionFail"),
        )
    }

    private fun parseColor(hex: String?): Long {
        // "#FF00FF" becomes "ff00ff", which is 16711935. Missing and unparseable text both give 0.
        val clean = hex?.trim()?.removePrefix("#")?.removePrefix("0x")?.lowercase().orEmpty()
        if (clean.isEmpty()) return 0L
        return clean.toLongOrNull(16) ?: 0L
    }

    private fun readFilters(raw: JsonArray?): List<ImageFilter> {
        if (raw == null) return emptyList()
        return raw.mapNotNull { el ->
            val o = el.jsonObject
            // A missing or unknown type drops that filter silently.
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
        // A plain number is taken as epoch millis with no conversion.
        v.toLongOrNull()?.let { return it }
        return runCatching {
            // The pattern is tried first, then ISO local date-time. Both are read in the device's
            // time zone, so the same text can give different millis on different devices.
            LocalDateTime.parse(v, TIME_FORMAT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrElse { runCatching { LocalDateTime.parse(v).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrDefault(0L) }
    }

    /** 四个数值，允许百分号、逗号/空格分隔 */
    private fun readRegion(raw: String?): Region {
        // Splits on whitespace, ASCII commas and full-width commas. "10%, 20% 30%，40%" gives 10,
        // 20, 30, 40, and values past the fourth are ignored.
        val parts = raw?.split(Regex("[\\s,，]+"))
            ?.map { it.trim().removeSuffix("%") }
            ?.filter { it.isNotEmpty() }
        if (parts == null || parts.size < 4) return Region()
        // This return leaves readRegion itself, so any non-numeric value among the first four
        // gives the default Region.
        val nums = parts.take(4).map { it.toDoubleOrNull() ?: return Region() }
        return Region(nums[0], nums[1], nums[2], nums[3])
    }

    private fun convertVariables(raw: JsonArray?): List<VariableDef> {
        if (raw == null) return emptyList()
        return raw.mapNotNull { el ->
            val o = el.jsonObject
            // Blank names drop the variable. Only the name is trimmed.
            val name = o.str("name")?.trim().orEmpty()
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
        return if (parts.isEmpty()) "" else "（${parts.joinToString("；")}）"
    }

    /** unit 1 为秒，2 为分钟，其余按毫秒原样返回 */
    private fun convertDelay(value: Long, unit: Int): Long = when (unit) {
        // The multiplication is unchecked, so very large values wrap around.
        1 -> value * 1000L
        2 -> value * 60000L
        else -> value
    }

}
