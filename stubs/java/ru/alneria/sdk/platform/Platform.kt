// Stand-in for the core of the map SDK under ru/** (not in the tree, not served): the platform settings types,
// holding what they are given.
package ru.alneria.sdk.platform

enum class LogLevel(val value: Int) {
    VERBOSE(0),
    INFO(1),
    WARNING(2),
    ERROR(3),
    FATAL(4),
    OFF(5),
}

data class LogMessage(
    val level: LogLevel,
    val message: String,
    val component: String,
    val line: Int,
)

interface LogSink {
    fun write(message: LogMessage)
}

data class LogOptions(
    val systemLevel: LogLevel = LogLevel.WARNING,
    val customLevel: LogLevel = LogLevel.WARNING,
    val customSink: LogSink? = null,
)

interface HttpClient

interface AudioDriver

class HttpOptions

class KeySource

class VendorConfig

data class Locale(val name: String)
