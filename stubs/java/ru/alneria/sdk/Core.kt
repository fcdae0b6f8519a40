// Stand-in for the core of the map SDK under ru/** (its native library and Kotlin core are not in the tree and
// not served): plain types that hold what they are given; there is no engine behind them.
package ru.alneria.sdk

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/** The SDK's own context, handed to the factories that need one. */
class Context internal constructor()

/** Entry point of the SDK: hands out its single context. */
object DGis {
    private val context = Context()

    fun context(): Context = context
}

/** The application context, set by the app before the SDK reads assets or the package name. */
lateinit var globalApplicationContext: android.content.Context

class SystemMemoryManager

class VendorAppInfo

class PersonalDataCollectionConsent

/** Thrown where the native core fails an operation. */
class NativeException(message: String? = null) : Exception(message)

data class DgisObjectId(val value: Long = 0L)

data class Duration(val inNanoseconds: Long = 0L) {
    companion object {
        fun ofMilliseconds(milliseconds: Long): Duration = Duration(milliseconds * 1_000_000L)
    }
}

data class ScreenSize(val width: Int = 0, val height: Int = 0)

/** A file the SDK reads, named by its asset path. */
class File private constructor(val path: String) {
    companion object {
        @JvmStatic
        fun fromAsset(context: Context, assetPath: String): File = File(assetPath)
    }
}

/** Runs each task at once on the calling thread. */
object DirectExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}

/** Runs each task on the main thread: at once when already there, else posted to it. */
internal object MainThreadExecutor : Executor {
    override fun execute(command: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) command.run() else Handler(Looper.getMainLooper()).post(command)
    }
}

/** Result of an operation that the native core completes later; with no core here, none completes. */
class Future<T> : AutoCloseable {
    private val callbacks = mutableListOf<Triple<Executor, (T) -> Unit, (Exception) -> Unit>>()

    fun onComplete(executor: Executor, resultCallback: (T) -> Unit, errorCallback: (Exception) -> Unit) {
        synchronized(this) { callbacks.add(Triple(executor, resultCallback, errorCallback)) }
    }

    /** Calls [callback] on the main thread with the result, once there is one. */
    fun onResult(callback: (T) -> Unit) = onComplete(MainThreadExecutor, callback, {})

    /** Drops the callbacks that still wait. */
    override fun close() {
        synchronized(this) { callbacks.clear() }
    }
}

interface Channel<T> {
    fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable

    /** Values arrive on the main thread. */
    fun connect(callback: (T) -> Unit): AutoCloseable = connect(MainThreadExecutor, callback)
}

interface StatefulChannel<T> : Channel<T> {
    val value: T
}

interface MutableChannel<T> : Channel<T> {
    fun send(value: T)
}

interface MutableStatefulChannel<T> : StatefulChannel<T> {
    override var value: T
}

/** One subscriber of a [MutableChannelImpl]: hands each value to its callback through its executor until closed. */
internal class MutableConnection<T>(
    private val channel: MutableChannelImpl<T>,
    private val executor: Executor,
    private val callback: (T) -> Unit,
) : AutoCloseable {
    @Volatile
    private var closed = false

    fun addValue(value: T) = executor.execute { if (!closed) callback(value) }

    override fun close() {
        closed = true
        channel.disconnect(this)
    }
}

/** One subscriber of a [MutableStatefulChannelImpl]: hands each value to its callback through its executor until closed. */
internal class MutableStatefulConnection<T>(
    private val channel: MutableStatefulChannelImpl<T>,
    private val executor: Executor,
    private val callback: (T) -> Unit,
) : AutoCloseable {
    @Volatile
    private var closed = false

    fun addValue(value: T) = executor.execute { if (!closed) callback(value) }

    override fun close() {
        closed = true
        channel.disconnect(this)
    }
}

/** A registered cleanup action: runs at most once. */
class Cleanable internal constructor(private var action: Runnable?) {
    fun clean() {
        val pending = synchronized(this) { action.also { action = null } }
        pending?.run()
    }
}

/** Registers the cleanup actions of native wrappers; each runs when its wrapper is closed. */
class Cleaner {
    fun register(owner: Any, action: Runnable): Cleanable = Cleanable(action)
}
