/*
 * Holds the latest log entries in one in-memory buffer capped at cap, dropping the oldest, and
 * hands each new entry to subscribed listeners; a single lock guards both the buffer and the
 * listener list.
 */
package dev.nymph.auto.core.log

import kotlin.collections.ArrayDeque

/**
 * 进程内环形运行日志。持有最近 [cap] 条，超出丢最老。
 * 通过 [addListener] 订阅实时条目；[exportText] 供导出。
 */
object RunLog {
    private const val DEFAULT_CAP = 500
    private val lock = Any()
    private val buffer = ArrayDeque<LogEntry>()
    private val listeners = mutableListOf<(LogEntry) -> Unit>()
    private var cap: Int = DEFAULT_CAP

    fun log(level: LogLevel, tag: String, msg: String) {
        val entry = LogEntry(System.currentTimeMillis(), level, tag, msg)
        val toNotify: List<(LogEntry) -> Unit>
        synchronized(lock) {
            buffer.addLast(entry)
            // With cap 500, adding the 501st entry removes the first.
            while (buffer.size > cap) buffer.removeFirst()
            toNotify = listeners.toList()
        }
        // Listeners run outside the lock on the copied list, and runCatching keeps one failing
        // listener from stopping the rest.
        for (l in toNotify) runCatching { l(entry) }
    }

    fun d(tag: String, msg: String) = log(LogLevel.DEBUG, tag, msg)
    fun i(tag: String, msg: String) = log(LogLevel.INFO, tag, msg)
    fun w(tag: String, msg: String) = log(LogLevel.WARN, tag, msg)
    fun e(tag: String, msg: String) = log(LogLevel.ERROR, tag, msg)

    fun snapshot(): List<LogEntry> = synchronized(lock) { buffer.toList() }

    fun exportText(): String = snapshot().joinToString("\n") { it.format() }

    fun clear() = synchronized(lock) { buffer.clear() }

    fun addListener(l: (LogEntry) -> Unit) = synchronized(lock) { listeners.add(l) }

    fun removeListener(l: (LogEntry) -> Unit) = synchronized(lock) { listeners.remove(l) }
}
