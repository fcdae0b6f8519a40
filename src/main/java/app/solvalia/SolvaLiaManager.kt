package app.solvalia

import app.belvera.CrashShield
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object SolvaLiaManager {

    private val b = SolvaLiaManager::class.java.toString()

    private val c = lazy {
        Executors.newCachedThreadPool()
    }

    private val d = AtomicBoolean(false)

    @JvmStatic
    fun a()
    {
        // Returns early, leaving d untouched, whenever CrashShield.isCrashed reports true for this class.
        if (CrashShield.isCrashed(SolvaLiaManager::class.java))
        {
            return
        }

        try
        {
            d.set(true)
        }
        catch (e: Throwable)
        {
            // Failures are passed to CrashShield.report, not rethrown.
            CrashShield.report(e, SolvaLiaManager::class.java)
        }
    }
}
