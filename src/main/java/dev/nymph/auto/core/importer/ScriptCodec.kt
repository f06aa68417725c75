/*
 * Holds the shared JSON settings for writing scripts and the read path that screens, decodes and
 * migrates stored payloads.
 */
package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Script
import kotlinx.serialization.json.Json

object ScriptCodec {
    val json: Json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun encode(script: Script): String = json.encodeToString(Script.serializer(), script)

    fun decode(raw: String): Script? {
        // Unprefixed payloads written by a newer schema version are refused.
        if (!raw.trimStart().startsWith(ScriptCompressor.MAGIC)) {
            val cls = ScriptMigrations.classify(raw)
            if (cls.kind == ScriptMigrations.Kind.FUTURE) return null
        }
        val m = ScriptCompressor.decodeAny(raw) ?: return null
        // Reject versions we can't fully honor.
        if (!ScriptMigrations.isSupported(m)) return null
        // Migration runs only after the support check, so apply receives only versions that
        // isSupported accepts.
        val migrated = ScriptMigrations.apply(m)
        return migrated.script
    }
}
