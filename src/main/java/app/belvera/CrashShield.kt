package app.belvera

import android.os.Handler
import android.os.Looper
import com.facebook.FacebookSdk
import logger.CrashReporter
import logging.ErrorLogger
import java.util.Collections
import java.util.WeakHashMap

object CrashShield {
    /**
     * Weak keys let a reported component be garbage collected while it stays in this set. Lookups
     * use the component's equals and hashCode.
     */
    @JvmField
    val crashedObjects: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap())

    @JvmField
    var enabled = false

    /**
     * Turns crash handling on
     */
    @JvmStatic
    fun enable() {
        enabled = true
    }

    /**
     * Reports a crash associated with a component
     */
    @JvmStatic
    fun report(t: Throwable?, component: Any) {
        // While disabled, nothing is recorded, logged or rethrown.
        if (!enabled) return

        // The component is recorded before the logging branch, so isCrashed turns true whether or
        // not logging runs.
        crashedObjects.add(component)

        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            ErrorLogger.log(t)

            CrashReporter.Factory.create(t, CrashReporter.CrashSource.CrashShield).save()
        }

        rethrowOnMainThread(t)
    }

    /**
     * Whether a reported crash is rethrown on the main thread
     */
    @JvmStatic
    fun shouldRethrow(): Boolean {
        // Always false, so rethrowOnMainThread never posts anything.
        return false
    }

    /**
     * Check if a component has crashed already
     */
    @JvmStatic
    fun isCrashed(component: Any): Boolean = crashedObjects.contains(component)

    /**
     * Rethrows on the main thread when [shouldRethrow] allows it
     */
    @JvmStatic
    fun rethrowOnMainThread(t: Throwable?) {
        if (shouldRethrow()) {
            // Wrapping lets a null or checked throwable be thrown from the main looper rather than
            // from the reporting thread.
            Handler(Looper.getMainLooper()).post {
                throw RuntimeException(t)
            }
        }
    }
}
