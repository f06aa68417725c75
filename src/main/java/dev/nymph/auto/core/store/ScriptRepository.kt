package dev.nymph.auto.core.store

import dev.nymph.auto.core.importer.ScriptCodec
import dev.nymph.auto.core.importer.ScriptCompressor
import dev.nymph.auto.core.model.Script
import java.io.File

/**
 * Script persistence with history — every save bumps `Script.revision` and copies the **prior** version into the history directory
 * (`<name>.r<rev>.naz`).
 */
class ScriptRepository(
    private val store: ScriptStore,
    private val history: File,
    private val keepVersions: Int = 8,
) {
    init {
        runCatching { history.mkdirs() }
    }

    /**
     * Saves [script], incrementing its revision and snapshotting the prior saved version into history.
     */
    fun save(script: Script): Script {
        val prior = store.load(script.name)
        // The snapshot is taken before the store is overwritten, so history holds the previously
        // saved body rather than the new one.
        if (prior != null) snapshot(prior)
        // The revision comes from the stored copy, not the incoming script. For example, a stored
        // revision of 3 gives 4, and no stored copy gives 1.
        val next = script.copy(revision = (prior?.revision ?: 0) + 1)
        store.save(next)
        return next
    }

    /**
     * A history entry: its revision, the file's modification time, the number of actions in the snapshot and the snapshot file.
     */
    data class Version(val revision: Int, val savedAt: Long, val steps: Int, val file: File)

    /**
     * Returns history entries for [name], newest first. Returns an empty list when the script has never been saved or history is missing. A history
     * entry whose body can't be decoded is dropped.
     */
    fun versions(name: String): List<Version> {
        val prefix = prefixOf(name)
        val files = history.listFiles()
            ?.filter { it.isFile && it.name.startsWith(prefix) && it.name.endsWith(SUFFIX) && isRevOf(it, prefix) }
            ?: emptyList()
        return files.mapNotNull { f ->
            val rev = REV_REGEX.find(f.name)?.groupValues?.get(1)?.toIntOrNull() ?: return@mapNotNull null
            val s = ScriptCodec.decode(f.readText()) ?: return@mapNotNull null
            Version(rev, f.lastModified(), s.totalActionCount(), f)
        }.sortedByDescending { it.revision }
    }

    /**
     * Returns the history snapshot of [name] at [revision], or null if there is none.
     */
    fun restore(name: String, revision: Int): Script? {
        val file = File(history, prefixOf(name) + revision + SUFFIX)
        if (!file.isFile) return null
        return ScriptCodec.decode(file.readText())
    }

    /** Removes every history snapshot for [name]; safe if history doesn't exist. */
    fun purge(name: String) {
        val prefix = prefixOf(name)
        history.listFiles()?.filter { it.isFile && it.name.startsWith(prefix) && isRevOf(it, prefix) }?.forEach {
            runCatching { it.delete() }
        }
    }

    private fun snapshot(s: Script) {
        val rev = s.revision
        // A revision of 0 or less is never snapshotted.
        if (rev <= 0) return
        val file = File(history, prefixOf(s.name) + rev + SUFFIX)
        AtomicTextFile.write(file, ScriptCompressor.encode(s))
        trim(s.name)
    }

    /** Keep the latest [keepVersions] snapshots; drop the older ones. */
    private fun trim(name: String) {
        // versions() is newest first, so dropping the first keepVersions deletes the oldest. With
        // 8 kept and revisions 1 to 10 present, revisions 1 and 2 go. Undecodable files are never
        // counted or deleted.
        val all = versions(name)
        if (all.size <= keepVersions) return
        all.drop(keepVersions).forEach { runCatching { it.file.delete() } }
    }

    /**
     * The trailing ".r" keeps "a" from matching snapshots of "ab".
     */
    private fun prefixOf(name: String): String = ScriptStore.safeName(name) + ".r"

    /** Only digits between the prefix and ".naz", so "a" doesn't take the snapshots of "a.rx". */
    private fun isRevOf(f: File, prefix: String): Boolean =
        f.name.removePrefix(prefix).removeSuffix(SUFFIX).let { it.isNotEmpty() && it.all(Char::isDigit) }

    companion object {
        private const val SUFFIX = ".naz"
        private val REV_REGEX = Regex("\\.r(\\d+)\\.naz$")
    }
}
