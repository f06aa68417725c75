/*
 * Turns one log entry into a text line of the form "MM-dd HH:mm:ss.SSS L/tag: msg", where L is the
 * level's first letter.
 */
package dev.nymph.auto.core.log

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 单条运行日志。 */
data class LogEntry(val timeMs: Long, val level: LogLevel, val tag: String, val msg: String) {
    fun format(): String {
        // The zone is read on each call, so the timestamp follows the device's current default
        // zone.
        val t = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(timeMs))
        val lv = when (level) {
            LogLevel.DEBUG -> "D"
            LogLevel.INFO -> "I"
            LogLevel.WARN -> "W"
            LogLevel.ERROR -> "E"
        }
        return "$t $lv/$tag: $msg"
    }
}
