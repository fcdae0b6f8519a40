/*
 * Provides the prefixed log tag that WorkConstraintsTracker writes its debug messages under.
 */
package app.work.constraints

import androidx.work.Logger

internal abstract class WorkConstraintsLog {
    companion object {
        val tag = Logger.tagWithPrefix("WorkConstraintsTracker")
    }
}
