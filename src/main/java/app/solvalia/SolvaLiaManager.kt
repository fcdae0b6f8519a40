package app.solvalia

import ho.h_2
import app.belvera.a_2
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object SolvaLiaManager {

    private val b = SolvaLiaManager::class.java.toString()

    private val c = h_2.b {
        Executors.newCachedThreadPool()
    }

    private val d = AtomicBoolean(false)

    @JvmStatic
    fun a()
    {
        // Returns early, leaving d untouched, whenever a_2.d reports true for this class.
        if (a_2.d(SolvaLiaManager::class.java))
        {
            return
        }

        try
        {
            d.set(true)
        }
        catch (e: Throwable)
        {
            // Failures are passed to a_2.b, not rethrown.
            a_2.b(e, SolvaLiaManager::class.java)
        }
    }
}
