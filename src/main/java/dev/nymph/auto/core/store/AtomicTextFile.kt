/*
 * Writes text so a reader sees either the old file or the complete new one. It writes a sibling
 * .tmp file, syncs it, renames it over the target (atomically when supported), then forces the
 * parent directory. Failures before or during the rename delete the .tmp and return false. The two
 * helpers list and remove .tmp files left behind by interrupted writes.
 */
package dev.nymph.auto.core.store

import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/**
 * 原子文本落盘——**只**保证"不出半截文件"。
 *
 * 流程：同目录写 `.tmp` → flush + `FileDescriptor.sync()` → `Files.move(ATOMIC_MOVE)`
 * （不支持原子移动时退回普通替换）→ 目录 `FileChannel.force(true)`。
 * 目录同步属尽力而为：失败不影响返回值。
 */
object AtomicTextFile {

    /** 临时文件后缀。 */
    const val TMP_SUFFIX = ".tmp"

    /**
     * 原子写入 [target]。返回 true=提交成功；false=写 `.tmp` 或移动阶段失败（不抛出，`.tmp` 被清理）。
     * 父目录不存在则自动建。
     */
    fun write(target: File, text: String): Boolean {
        val parent = target.parentFile
        parent?.let { runCatching { it.mkdirs() } }
        // The temp file sits beside the target (data.json → data.json.tmp), so the rename stays
        // within one directory.
        val tmp = File(target.path + TMP_SUFFIX)
        return try {
            // Opening with append = false truncates a leftover .tmp from an earlier failed write.
            FileOutputStream(tmp, false).use { fos ->
                fos.write(text.toByteArray(Charsets.UTF_8)) // 显式 UTF-8
                fos.flush()
                // A failed sync is swallowed, so the write can still return true without its data
                // forced to disk.
                runCatching { fos.fd.sync() } // 数据落盘
            }
            try {
                Files.move(
                    tmp.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // 不支持原子移动时退回普通替换
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            if (parent != null) {
                // rename 持久化（目录项落盘）；失败被吞，仍视为提交成功
                runCatching { FileChannel.open(parent.toPath(), StandardOpenOption.READ).use { it.force(true) } }
            }
            true
        } catch (e: Exception) {
            runCatching { tmp.delete() } // 提交前失败 → 清孤儿 .tmp
            false
        }
    }

    /** [dir] 下的 `*.tmp` 孤儿文件（目录不可列 → 空）。 */
    fun staleTempFiles(dir: File): List<File> =
        (dir.listFiles() ?: emptyArray()).filter { it.isFile && it.name.endsWith(TMP_SUFFIX) }.toList()

    /** 回收 [dir] 下孤儿 `.tmp`，返回成功删除的数量。删除失败不抛。 */
    fun cleanupStale(dir: File): Int =
        staleTempFiles(dir).count { runCatching { it.delete() }.getOrDefault(false) }
}
