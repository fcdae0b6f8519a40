/*
 * Process-wide logger that stamps each message with a level letter and the current UTC time. It
 * sends the message to Android logcat, to the custom sink in LogOptions, or to both, each against
 * its own threshold. init must run before any logging call because write reads the lateinit
 * options first.
 */
package ru.alneria.sdk

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import ru.alneria.sdk.platform.LogLevel
import ru.alneria.sdk.platform.LogMessage
import ru.alneria.sdk.platform.LogOptions

object Logger {
    private const val TAG = "dgis"

    private lateinit var options: LogOptions

    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun init(options: LogOptions) {
        // With no sink, the custom threshold is replaced by OFF, so only the system threshold
        // applies in practice.
        this.options =
            if (options.customSink == null) options.copy(customLevel = LogLevel.OFF) else options
    }

    private fun write(level: LogLevel, s: String) {
        // A destination takes the message when the level's value is at least that destination's
        // threshold value.
        val printSystem = level.value >= options.systemLevel.value
        val printCustom = level.value >= options.customLevel.value
        if (!printSystem && !printCustom) return
        // SimpleDateFormat is not thread-safe, so calls from several threads share the formatter
        // under its lock.
        val timestamp = synchronized(dateFormatter) { dateFormatter.format(Calendar.getInstance().time) }
        // For example, an ERROR message "x" becomes "E <timestamp> UTC: x".
        val timedMessage = "${level.toChar()} $timestamp UTC: $s"
        if (printSystem) {
            Log.println(level.toAndroid(), TAG, timedMessage)
        }
        if (printCustom) {
            options.customSink?.write(
                LogMessage(
                    level,
                    message = timedMessage,
                    component = "Unknown",
                    line = 0,
                )
            )
        }
    }

    fun v(message: String) = write(LogLevel.VERBOSE, message)
    fun i(message: String) = write(LogLevel.INFO, message)
    fun w(message: String) = write(LogLevel.WARNING, message)
    fun e(message: String) = write(LogLevel.ERROR, message)

    /**
     * The throwable is appended through its toString after a colon, so no stack trace is logged.
     */
    fun w(message: String, e: Throwable) = w("$message: $e")
    fun e(message: String, e: Throwable) = e("$message: $e")
}

private fun LogLevel.toChar(): Char {
    return when (this) {
        LogLevel.VERBOSE -> 'V'
        LogLevel.INFO -> 'I'
        LogLevel.WARNING -> 'W'
        LogLevel.ERROR -> 'E'
        LogLevel.FATAL -> 'F'
        LogLevel.OFF -> '-'
    }
}

private fun LogLevel.toAndroid(): Int {
    return when (this) {
        LogLevel.VERBOSE -> Log.VERBOSE
        LogLevel.INFO -> Log.INFO
        LogLevel.WARNING -> Log.WARN
        LogLevel.ERROR -> Log.ERROR
        // FATAL and OFF have no Android priority of their own and are printed at ERROR.
        LogLevel.FATAL -> Log.ERROR
        LogLevel.OFF -> Log.ERROR
    }
}
