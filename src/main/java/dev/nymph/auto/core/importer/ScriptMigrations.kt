package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Script
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * 脚本 schema 版本迁移器。
 *
 * 模型当前版本为 [CURRENT]（= 1）。迁移链由
 * "from 版本 → 比它高 1 的 Script 到 Script 的纯函数" 组成；[apply] 从脚本
 * 声明的版本逐步编排到 [CURRENT]，**只升 [Script.schemaVersion]，不擅动其它字段**。
 *
 * 用 [ScriptMigrations.classify] 在解析完整模型**之前**判定版本归属：
 * - [Kind.LEGACY_NO_FIELD]：无 `schemaVersion` 字段；
 * - [Kind.MALFORMED]：JSON 或字段字面非法，或版本 ≤ 0；
 * - [Kind.FUTURE]：声明版 > [CURRENT]；
 * - [Kind.CURRENT]：[apply] 从 from 逐步升级（无旧版迁移则 [Result.appliedSteps] = 0）。
 *
 * 纯函数：无 `android.*`。
 */
object ScriptMigrations {

    /** 模型当前 schema 版本。 */
    const val CURRENT = 1

    /** [classify] 的版本归属结论。 */
    enum class Kind {
        /** 无 `schemaVersion` 字段。 */
        LEGACY_NO_FIELD,

        /** `schemaVersion` 在范围 `[1, CURRENT]` 内 —— 正常进入迁移链。 */
        CURRENT,

        /** `schemaVersion` > [CURRENT] —— 版本过新。 */
        FUTURE,

        /** JSON 或 `schemaVersion` 字面非法（不可解析为整数），或版本 ≤ 0。 */
        MALFORMED,
    }

    /**
     * 一级迁移链。
     * 键 v → 函数 f，表示"把 *v 版* 升级到 v+1"的**纯函数**。
     *
     * 现状：链为空，[apply] 走空迁移（直通、不改任何字段）。
     */
    private val chain: Map<Int, (Script) -> Script> = mapOf()

    /** 编排所需的步数（from 到 to 的差，最小 0）。 */
    fun steps(from: Int, to: Int = CURRENT): Int = (to - from).coerceAtLeast(0)

    /**
     * 依 [script] 声明的 `schemaVersion` 把 [script] 逐步升到 [CURRENT]，返回新副本。
     * 每步把 `schemaVersion` +1；遇到无注册迁移则停在当前最高已迁入版本。
     */
    fun apply(script: Script): Result {
        // Versions of zero or below are treated as 1, so from is never below 1 even when the
        // script itself still holds 0.
        val from = script.schemaVersion.coerceAtLeast(1)
        var current = from
        var working = script
        var applied = 0
        while (current < CURRENT) {
            // A version with no registered step ends the walk; to then stays below CURRENT. With
            // the empty chain and CURRENT = 1, no step ever runs.
            val migrate = chain[current] ?: break
            working = migrate(working)
            current += 1
            // The version is bumped here after each step, so a migration function need not set
            // schemaVersion, and any value it sets is overwritten.
            working = working.copy(schemaVersion = current)
            applied++
        }
        // A script declaring 3 returns from = 3, to = 3 and appliedSteps = 0.
        return Result(working, from = from, to = current, appliedSteps = applied)
    }

    /**
     * 从原始 JSON 字符串读出 `schemaVersion` 的版本字段并分类（见 [Kind]）。
     * 用 [JsonObject] 仅探 `schemaVersion` 字段，不解整个 Script。
     */
    fun classify(raw: String): VersionInfo {
        val obj = try {
            // An array or primitive root yields null here and falls through to the MALFORMED
            // branch below.
            Json.parseToJsonElement(raw) as? JsonObject
        } catch (_: Throwable) {
            return VersionInfo(Kind.MALFORMED, null) // 字面非法
        } ?: return VersionInfo(Kind.MALFORMED, null) // 非对象根
        val el = obj["schemaVersion"] ?: return VersionInfo(Kind.LEGACY_NO_FIELD, null)
        val n = try {
            // An object, array, null or non-Int value throws here and becomes MALFORMED.
            el.jsonPrimitive.int
        } catch (_: Throwable) {
            return VersionInfo(Kind.MALFORMED, null) // 非整数
        }
        val kind = when {
            n > CURRENT -> Kind.FUTURE
            n <= 0 -> Kind.MALFORMED
            else -> Kind.CURRENT
        }
        // declared keeps the number read even for FUTURE and for MALFORMED values of 0 or below.
        return VersionInfo(kind, n)
    }

    /** [classify] 结论：归属 + 声明版本（无版本/非法为 null）。 */
    data class VersionInfo(val kind: Kind, val declared: Int?)

    /** 脚本版本是否可被当前 App 处理（`schemaVersion` 在 `[1, CURRENT]` 内）。 */
    fun isSupported(script: Script): Boolean = script.schemaVersion in 1..CURRENT

    /** [apply] 的结果：升级后的 [script]、起止版本与执行过的步数。 */
    data class Result(
        val script: Script,
        val from: Int,
        val to: Int,
        val appliedSteps: Int,
    )
}
