/*
 * Persists RunLog entries to one log file under the app's files directory and keeps a separate
 * crash report file. init sets both paths once, loads the verbose flag from preferences and
 * registers append as a RunLog listener, so nothing is written to disk before it runs. append
 * drops DEBUG entries unless verbose is on, and rotates the file to a ".1" sibling once it has
 * grown past the size limit. tail and exportText read the file back, and writeCrash, hasCrash,
 * readCrash and clearCrash manage the crash file.
 */
package dev.nymph.auto.log

import android.content.Context
import android.os.Build
import dev.nymph.auto.core.log.LogEntry
import dev.nymph.auto.core.log.LogLevel
import dev.nymph.auto.core.log.RunLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日志持久化 + 崩溃捕获.
 *
 * - RunLog 收到日志时追加到文件(单文件, 上限 512KB, 超出轮转).
 * - 崩溃信息写入独立 crash 文件.
 */
object LogStore {

    /**
     * The size check runs before each append, so the file can pass this limit by one entry before
     * it rotates, and the ".1" copy is kept on disk next to it.
     */
    private const val MAX_BYTES = 512 * 1024L
    private const val K_VERBOSE = "verbose_log"

    private var file: File? = null
    private var crashFile: File? = null

    /** 详细日志开关（存于 "nymphauto" 偏好，缺省关）：关时 DEBUG 级条目不落盘。 */
    @Volatile var verbose: Boolean = false
        private set

    private fun prefs(context: Context) = context.getSharedPreferences("nymphauto", Context.MODE_PRIVATE)

    fun setVerbose(context: Context, on: Boolean) {
        verbose = on
        prefs(context).edit().putBoolean(K_VERBOSE, on).apply()
    }

    @Synchronized
    fun init(context: Context) {
        // The early return under @Synchronized registers the RunLog listener only once, so each
        // entry is not appended twice.
        if (file != null) return
        val dir = File(context.filesDir, "logs").apply { runCatching { mkdirs() } }
        file = File(dir, "nymphauto.log")
        crashFile = File(dir, "last_crash.txt")
        verbose = prefs(context).getBoolean(K_VERBOSE, false)
        // Listen to RunLog
        RunLog.addListener { entry -> append(entry) }
    }

    private fun append(entry: LogEntry) {
        val f = file ?: return
        if (entry.level == LogLevel.DEBUG && !verbose) return
        runCatching {
            if (f.length() > MAX_BYTES) {
                // Rotate: move current to .1 and start fresh
                val rotated = File(f.parentFile, "${f.name}.1")
                // The old ".1" file is deleted first, so only one rotated generation is kept.
                rotated.delete()
                f.renameTo(rotated)
                f.createNewFile()
            }
            f.appendText(entry.format() + "\n")
        }
    }

    /** 读最后 N 行 */
    fun tail(lines: Int = 500): List<String> {
        // Before init there is no file, so this falls back to RunLog's in-memory snapshot. A read
        // failure gives an empty list.
        val f = file ?: return RunLog.snapshot().map { it.format() }
        val all = runCatching { f.readLines() }.getOrDefault(emptyList())
        return if (all.size > lines) all.takeLast(lines) else all
    }

    /** 全量导出文本 */
    fun exportText(): String {
        return tail(2000).joinToString("\n")
    }

    fun clear() {
        RunLog.clear()
        runCatching { file?.writeText("") }
    }

    // ---------- Crash handling ----------

    /**
     * 写入崩溃信息:
     *   - 时间 / 线程名 / 异常栈(完整)
     *   - 设备信息(API, 型号)
     */
    fun writeCrash(thread: String, ex: Throwable): Boolean {
        val f = crashFile ?: return false
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val sb = StringBuilder().apply {
            appendLine("时间：$ts")
            appendLine("线程：$thread")
            appendLine("异常：${ex.javaClass.name}: ${ex.message}")
            appendLine("---- 完整堆栈 ----")
            appendLine(ex.stackTraceToString())
            appendLine("---- 设备信息 ----")
            appendLine("Android API ${Build.VERSION.SDK_INT} / ${Build.MODEL}")
        }
        // writeText overwrites the crash file, so only the latest crash is kept. The result is
        // false if init has not run or the write fails.
        return runCatching {
            f.writeText(sb.toString())
            true
        }.getOrDefault(false)
    }

    /** 是否有上次会话留下的崩溃文件未处理 */
    fun hasCrash(): Boolean = runCatching { (crashFile?.length() ?: 0L) > 0L }.getOrDefault(false)

    fun readCrash(): String? {
        // Returns null when there is no crash file, when it is empty, or when the read fails.
        return runCatching { crashFile?.takeIf { it.length() > 0 }?.readText() }.getOrNull()
    }

    fun clearCrash() {
        runCatching { crashFile?.delete() }
    }
}
