package dev.nymph.auto.core.log

/** 运行日志级别。 */
enum class LogLevel { DEBUG, INFO, WARN, ERROR }
