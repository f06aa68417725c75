package dev.nymph.auto.core.store

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Script
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Stores per-script `runJs` grants in `<dir>/grants.json`, keyed by script name. The "once" grant is held in memory only and is never written to
 * disk.
 */
class ScriptGrants(private val dir: File) {
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    private val file: File get() = File(dir, "grants.json")

    /** The persisted grant for [name], or `ASK` when none is stored or it can't be read. */
    fun stored(name: String): ScriptGrant = toGrant(read()[name])

    /** Returns the *effective* grant: a one-time grant overrides the stored one. */
    fun effective(name: String): ScriptGrant = once[name] ?: stored(name)

    /** Sets a one-time grant for [name] (doesn't persist). */
    fun grantOnce(name: String, grant: ScriptGrant) {
        once[name] = grant
    }

    /** Clears the one-time grant for [name]. */
    fun clearOnce(name: String) {
        once.remove(name)
    }

    /** Persists [grant] for [name]. `ASK` clears any stored grant so it prompts again. */
    fun persist(name: String, grant: ScriptGrant) {
        val map = read().toMutableMap()
        // Absence of an entry already reads as ASK, so ASK is stored by removing the key. Other
        // grants are stored by enum name.
        if (grant == ScriptGrant.ASK) map.remove(name) else map[name] = grant.name
        AtomicTextFile.write(file, json.encodeToString(Persisted(map.toMap())))
    }

    /**
     * A missing, unreadable or malformed file yields an empty map, so every script reads as ASK. A
     * later persist then rewrites the file from that empty map.
     */
    private fun read(): Map<String, String> =
        runCatching {
            if (file.exists()) json.decodeFromString<Persisted>(file.readText()).grants else emptyMap()
        }.getOrDefault(emptyMap())

    /**
     * A null or unknown name makes valueOf throw, which falls back to ASK.
     */
    private fun toGrant(value: String?): ScriptGrant =
        runCatching { ScriptGrant.valueOf(value ?: "") }.getOrDefault(ScriptGrant.ASK)

    companion object {
        /** One-time grants, shared by every instance in the process (the view model grants, the runner reads). */
        private val once = mutableMapOf<String, ScriptGrant>()

        /** Whether [script] needs `runJs` consent — true if any action, including nested children, is `RUN_JS`. */
        fun needsConsent(script: Script): Boolean = containsRunJs(script.actions)

        // Recurses into children at every depth, so a RUN_JS nested inside another action still
        // needs consent.
        private fun containsRunJs(actions: List<Action>): Boolean =
            actions.any { it.type == ActionType.RUN_JS || containsRunJs(it.children) }
    }

    @Serializable
    private data class Persisted(val grants: Map<String, String> = emptyMap())
}
