/*
 * Lets callers attach a suppressed exception through an overridable method. addSuppressed calls
 * Throwable.addSuppressed by reflection when the lookup found it and does nothing otherwise.
 * createStrategy returns a new ThreadLocalRandomSource2 each time.
 */
package app.exceptions

import java.lang.reflect.Method
import util.random.RandomSource
import util.random.ThreadLocalRandomSource2

open class ThrowableSuppressor {

    open fun createStrategy(): RandomSource = ThreadLocalRandomSource2()

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (SuppressionMethods.addSuppressedMethod != null) {
            SuppressionMethods.addSuppressedMethod.invoke(cause, exception)
        }
    }

    object SuppressionMethods {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            // These lookups run once, when the object first initializes. find returns null when no
            // public method matches, and addSuppressed then does nothing.
            val methods = Throwable::class.java.methods
            addSuppressedMethod = methods.find { method ->
                method.name == "addSuppressed" && method.parameterTypes.last() == Throwable::class.java
            }
            getSuppressedMethod = methods.find { method ->
                method.name == "getSuppressed"
            }
        }
    }

}
