package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.Condition
import dev.nymph.auto.core.model.Listeners
import dev.nymph.auto.core.model.Script
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlinx.serialization.json.Json

/**
 * Shrinks the JSON a [Script] is stored/exported as, two ways:
 *
 *  - **Compact key encoding** — same schema, no pretty-print, default-valued
 *    fields omitted so only meaningful keys hit the wire.
 *  - **Template dedup** — long template image data is moved into the script's
 *    `assets` map and referenced by a short pointer.
 *
 * The result is a single base64 string tagged with [MAGIC]. [decodeAny] reverses it
 * and falls back to plain JSON, so any existing `.json` keeps importing.
 */
object ScriptCompressor {

    /** Prefix identifying the compressed format. */
    const val MAGIC = "NAZ1:"

    /** Dedup pointer scheme inside `Script.assets`: `assets[ref]` → template data. */
    private const val REF_PREFIX = "ref:"

    /** Only template data at least this long is moved into `assets`. */
    private const val MIN_DEDUP_LEN = 256

    /**
     * Omitted defaults only decode back correctly if the model keeps the same defaults. Unknown
     * keys are ignored so payloads with extra fields still import.
     */
    private val compactJson: Json = Json {
        prettyPrint = false
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    /** Cap on decompressed JSON size while inflating. Guards against a "zip bomb" — a
     * tiny hostile payload that inflates to gigabytes and OOMs the app on import. */
    private const val MAX_INFLATED_BYTES = 64 * 1024 * 1024

    fun encode(script: Script): String {
        val deduped = dedup(script)
        val raw = compactJson.encodeToString(Script.serializer(), deduped)
            .toByteArray(Charsets.UTF_8)
        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        val out = ByteArrayOutputStream(raw.size / 2)
        try {
            deflater.setInput(raw)
            deflater.finish()
            val buf = ByteArray(8 * 1024)
            while (!deflater.finished()) {
                val n = deflater.deflate(buf)
                // Stop if no bytes are produced, so the loop cannot spin.
                if (n <= 0) break
                out.write(buf, 0, n)
            }
        } finally {
            // Releases the deflater's native memory even if compression throws.
            deflater.end()
        }
        // Base64 keeps the payload text-safe. The prefix lets decodeAny tell it apart from plain
        // JSON.
        return MAGIC + Base64.getEncoder().encodeToString(out.toByteArray())
    }

    /**
     * Decodes a compressed (`NAZ1:`) or legacy plain-JSON string into a fully
     * self-contained [Script] (all `ref:` values expanded back to inline template
     * data). Returns `null` if the input is neither.
     */
    fun decodeAny(raw: String): Script? = runCatching {
        val trimmed = raw.trim()
        if (trimmed.startsWith(MAGIC)) {
            // A failed inflate makes the whole decode return null.
            val json = inflate(trimmed.removePrefix(MAGIC)) ?: return@runCatching null
            expand(compactJson.decodeFromString(Script.serializer(), json))
        } else {
            // Legacy plain JSON.
            expand(ScriptCodec.json.decodeFromString(Script.serializer(), raw))
        }
    }.getOrNull()

    data class Stats(val originalBytes: Int, val storedBytes: Int, val uniqueTemplates: Int) {
        // Example: 1000 original and 250 stored bytes give 75.0. The value is negative when the
        // stored form is larger.
        val savedPct: Double
            get() = if (originalBytes <= 0) 0.0 else (originalBytes - storedBytes) * 100.0 / originalBytes
    }

    /** Size comparison (plain JSON vs compressed) for a status readout. Does real work —
     * call off the main thread for large scripts. */
    fun stats(script: Script): Stats {
        val original = ScriptCodec.json.encodeToString(Script.serializer(), script)
            .toByteArray(Charsets.UTF_8).size
        // The payload is ASCII, so this byte count equals the string length.
        val stored = encode(script).toByteArray(Charsets.UTF_8).size
        // Dedup runs again here only to count the distinct long template values.
        return Stats(original, stored, dedup(script).assets.size)
    }

    // ---- dedup

    /** Pull every long image data value into the `assets` map and replace it everywhere
     * with a short `ref:` pointer; identical values share one entry. */
    fun dedup(script: Script): Script {
        val assets = LinkedHashMap<String, String>()
        fun ref(v: String): String {
            // Values under 256 chars stay inline. Values that already start with "ref:" are passed
            // through unchanged rather than hashed again.
            if (v.length < MIN_DEDUP_LEN || v.startsWith(REF_PREFIX)) return v
            val k = REF_PREFIX + sha16(v)
            // Identical data hashes to the same key, so the first copy is stored once and every
            // occurrence points to it.
            assets.putIfAbsent(k, v)
            return k
        }
        val actions = walkActions(script.actions) { ref(it) }
        val lis = walkListeners(script.listeners) { ref(it) }
        val cond = script.abortCondition?.let { walkCondition(it) { c -> ref(c) } }
        return script.copy(
            actions = actions,
            listeners = lis,
            abortCondition = cond,
            assets = assets,
        )
    }

    /** Inverse of [dedup]: every `ref:` value resolves back to its template data, and the
     * `assets` map is dropped, so the result is self-contained. */
    fun expand(script: Script): Script {
        // With no assets there is nothing to resolve, so the same instance is returned.
        if (script.assets.isEmpty()) return script
        fun deref(v: String): String =
            if (v.startsWith(REF_PREFIX)) script.assets[v] ?: v else v
        return script.copy(
            actions = walkActions(script.actions) { deref(it) },
            listeners = walkListeners(script.listeners) { deref(it) },
            abortCondition = script.abortCondition?.let { walkCondition(it) { v -> deref(v) } },
            assets = emptyMap(),
        )
    }

    // ---- traversal helpers, transform every imageData leaf via f

    private fun walkActions(list: List<Action>, f: (String) -> String): List<Action> =
        if (list.isEmpty()) list else list.map { a ->
            a.copy(
                imageData = if (a.imageData.isEmpty()) a.imageData else f(a.imageData),
                children = walkActions(a.children, f),
                listeners = walkListeners(a.listeners, f),
                condition = a.condition?.let { walkCondition(it, f) },
                postCondition = a.postCondition?.let { walkCondition(it, f) },
            )
        }

    private fun walkListeners(ls: Listeners, f: (String) -> String): Listeners =
        if (ls.all().isEmpty()) ls else Listeners(
            beforeAction = walkActions(ls.beforeAction, f),
            afterAction = walkActions(ls.afterAction, f),
            onActionFail = walkActions(ls.onActionFail, f),
            onActionOk = walkActions(ls.onActionOk, f),
            beforeList = walkActions(ls.beforeList, f),
            afterList = walkActions(ls.afterList, f),
            beforeScript = walkActions(ls.beforeScript, f),
            afterScript = walkActions(ls.afterScript, f),
            beforeConditionCheck = walkActions(ls.beforeConditionCheck, f),
            onConditionFail = walkActions(ls.onConditionFail, f),
        )

    private fun walkCondition(c: Condition, f: (String) -> String): Condition =
        c.copy(
            imageData = if (c.imageData.isEmpty()) c.imageData else f(c.imageData),
            children = if (c.children.isEmpty()) c.children else c.children.map { walkCondition(it, f) },
        )

    // ---- zip codec

    private fun inflate(b64: String): String? {
        // Invalid base64 yields null instead of throwing.
        val deflated = runCatching { Base64.getDecoder().decode(b64.trim()) }.getOrNull() ?: return null
        val inflater = Inflater()
        val out = ByteArrayOutputStream(deflated.size * 3)
        // Stays false only when the size cap was exceeded; such output is refused below.
        var complete = false
        try {
            inflater.setInput(deflated)
            val buf = ByteArray(8 * 1024)
            while (true) {
                if (inflater.finished()) { complete = true; break }
                val n = inflater.inflate(buf)
                when {
                    n == 0 -> {
                        // Nothing more can be produced: keep what was inflated so far.
                        if (inflater.needsDictionary() || inflater.needsInput()) { complete = true; break }
                    }
                    else -> out.write(buf, 0, n)
                }
                // The cap is checked only after each write, so output can pass 64 MiB by up to one
                // 8 KiB buffer before the loop stops.
                if (out.size() > MAX_INFLATED_BYTES) break // bail; complete stays false
            }
        } finally {
            inflater.end()
        }
        // Output that exceeded the cap is refused entirely.
        if (!complete) return null
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    private fun sha16(s: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        // Masking with 0xff keeps negative bytes as two hex digits. The first 8 bytes of the
        // SHA-256 give a 16-character key.
        return d.take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
