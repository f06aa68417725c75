/*
 * Turns raw script text into a Script by trying formats in a fixed order: the native codec, then
 * ZDJL when ZDJL-style keys appear, then scriptBean, then a line-based fallback. The first
 * non-null result wins and is paired with a short note. Failures return a Fail whose reason can be
 * shown to the user. Version gating runs before a format is accepted, so a script that is too new
 * stops the whole chain instead of falling through to later importers.
 */
package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Script
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 导入编排：按优先级依次尝试原生、ZDJL、scriptBean 与行分隔格式。
 */
object Importer {
    data class Result(val script: Script, val note: String)

    /** null -> 非法/不支持格式。 */
    fun importOrNull(raw: String, curVerCode: Int = 1): Result? = import(raw, curVerCode).first

    /** 导入编排：返回 (result, failReason)。failReason 非 null = 版本不支持等明确原因。 */
    fun import(raw: String, curVerCode: Int = 1): Pair<Result?, Fail?> {
        val t = raw.trim()
        // Blank or whitespace-only input fails as Empty before any decoding is attempted.
        if (t.isEmpty()) return null to Fail.Empty()

        // 1) 原生 ScriptCodec
        runCatching { ScriptCodec.decode(t) }.getOrNull()?.let { s ->
            if (s.actions.isNotEmpty()) {
                // 版本门控：原生导出携带 minVerCode，不支持 -> 给出明确原因而非静默失败
                if (s.minVerCode > curVerCode) return null to Fail.VersionTooOld(s.minVerCode, curVerCode)
                // A decoded native script with no actions is not accepted and falls through to the
                // other formats.
                return Result(s, "原生脚本") to null
            }
        }

        // ZDJL 格式：按固定版本号 26000010 门控
        if (t.contains("\"actionList\"") || t.contains("\"scriptBean\"") || t.contains("\"actions\"") || t.contains("\"action\"") ||
            t.contains("\"scriptSet\"") || t.contains("\"minVerCode\"") || t.contains("\"posData\"")) {
            // The probe is compared against the fixed ZDJL compat code, not curVerCode. A value
            // above it fails, while a missing or unparsable minVerCode lets the import proceed.
            val probed = probeMinVerCode(t)
            if (probed != null && probed > ZdjlImporter.COMPAT_VERSION_CODE) return null to Fail.VersionTooOld(probed, ZdjlImporter.COMPAT_VERSION_CODE)
            ZdjlImporter.import(t, ZdjlImporter.COMPAT_VERSION_CODE)?.let { return it to null }
        }

        // 2) scriptBean 格式
        if (t.contains("\"scriptBean\"")) {
            // Reached only when the ZDJL step was skipped or returned null.
            ScriptBeanImporter.import(t, curVerCode)?.let { return it to null }
        }

        // 3) 行分隔格式（兜底）
        LineImporter.import(t, curVerCode)?.let { return it to null }

        return null to Fail.UnknownFormat("不是有效的 JSON 脚本，也不是行分隔脚本")
    }

    /** 导入失败原因（可向用户清楚说明）。 */
    sealed class Fail(val reason: String) {
        class VersionTooOld(minVer: Int, curVer: Int) : Fail("脚本需要软件版本 >= ${minVer}，当前为 $curVer，请升级")
        class UnknownFormat(detail: String) : Fail("无法识别的脚本格式：$detail")
        class Empty : Fail("脚本内容为空")
    }

    /** 探测外层 minVerCode（兼容 {scriptBean}/{script} 包装），用于版本门控；整体无法解析时退回首个非空行。 */
    private fun probeMinVerCode(raw: String): Int? = runCatching {
        // First parses the whole text and unwraps a script or scriptBean object. If that fails, it
        // parses only the first non-blank line. Any error, including a non-object wrapper, yields
        // null.
        val root = runCatching { LenientJson.parseToJsonElement(raw).jsonObject }.getOrNull()
            ?.let { it["script"]?.jsonObject ?: it["scriptBean"]?.jsonObject ?: it }
            ?: raw.lineSequence().firstOrNull { it.isNotBlank() }
                ?.let { first -> runCatching { LenientJson.parseToJsonElement(first).jsonObject }.getOrNull() }
            ?: return@runCatching null
        // A quoted or bare number both parse because the primitive's content is read as text.
        root["minVerCode"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
    }.getOrNull()
}
