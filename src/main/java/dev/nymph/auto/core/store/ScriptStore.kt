/*
 * Stores each script as one JSON-suffixed file in a single directory, keyed by a sanitized script
 * name. Saving goes through a lock and an atomic writer, then stamps a strictly rising
 * modification time, which list uses to sort newest first. Loading and deletion scan all files
 * through list to match the decoded name, and fall back to the sanitized file name.
 */
package dev.nymph.auto.core.store

import dev.nymph.auto.core.importer.ScriptCodec
import dev.nymph.auto.core.importer.ScriptCompressor
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.runner.ScriptDeps
import dev.nymph.auto.core.runner.dependencies
import java.io.File
import java.io.IOException

/**
 * 脚本持久化：每个脚本一个 `.json` 文件。文件名用脚本名（已做安全过滤），脚本名
 * 即主键（脚本名为空时以文件名兜底）。
 */
class ScriptStore(private val dir: File) {

    /**
     * Failures creating the directory or cleaning it up are swallowed, so these steps never make
     * construction throw.
     */
    init {
        runCatching { dir.mkdirs() }
        // 清理目录中残留的过期文件。
        runCatching { AtomicTextFile.cleanupStale(dir) }
    }

    data class Item(
        val name: String,
        val steps: Int,
        val savedAt: Long,
        val file: File,
        val deps: ScriptDeps = ScriptDeps(), // 卡片角标依赖项
    )

    private val lock = Any()
    /**
     * Holds the last timestamp that save handed out and is guarded by lock.
     */
    private var lastSaveAt = 0L

    /** 每次读文件并解码出脚本；不可解码的文件跳过，按保存时间倒序 */
    fun list(): List<Item> =
        (dir.listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.endsWith(SUFFIX) }
            .mapNotNull { file ->
                val script = runCatching { ScriptCodec.decode(file.readText()) }.getOrNull()
                    ?: return@mapNotNull null
                Item(
                    name = script.name.ifBlank { file.nameWithoutExtension },
                    steps = script.totalActionCount(),
                    savedAt = file.lastModified(),
                    file = file,
                    deps = script.dependencies(),
                )
            }
            .sortedByDescending { it.savedAt }

    @Throws(IOException::class)
    fun save(script: Script): File = synchronized(lock) {
        val target = File(dir, safeName(script.name) + SUFFIX)
        if (!AtomicTextFile.write(target, ScriptCompressor.encode(script))) {
            throw IOException("脚本写入失败：${target.name}")
        }
        // Bumping past the previous stamp keeps the save order: two saves at 1000 ms get 1000 and
        // 1001.
        val modified = maxOf(System.currentTimeMillis(), lastSaveAt + 1L)
        // A failed stamp is ignored, and lastSaveAt still advances.
        runCatching { target.setLastModified(modified) }
        lastSaveAt = modified
        target
    }

    /** 删除目标脚本文件。成功返回 true。 */
    fun delete(name: String): Boolean {
        // Because list decodes every file, this reads the whole directory. Matching on the decoded
        // name finds files whose decoded name differs from their file name.
        val target = list().firstOrNull { it.name == name }?.file
            ?: File(dir, safeName(name) + SUFFIX).takeIf { it.exists() }
            ?: return false
        return target.delete()
    }

    fun load(name: String): Script? {
        val target = list().firstOrNull { it.name == name }?.file
            ?: File(dir, safeName(name) + SUFFIX).takeIf { it.exists() }
            ?: return null
        return runCatching { ScriptCodec.decode(target.readText()) }.getOrNull()
    }

    companion object {
        const val SUFFIX = ".json"
        /**
         * "  a/b  " becomes "a_b", while "///" becomes "___", trims to empty and falls back to
         * "script". Distinct names can therefore share one file.
         */
        fun safeName(raw: String): String =
            raw.trim().ifEmpty { "script" }
                .map { c ->
                    if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' ||
                        c in '\u4e00'..'\u9fa5' ||
                        c in "._-\u4e00-\u9fa5\uff08\uff09()【】"
                    ) c else '_'
                }
                .joinToString("")
                .trim('_')
                .take(80)
                .ifEmpty { "script" }
    }
}
