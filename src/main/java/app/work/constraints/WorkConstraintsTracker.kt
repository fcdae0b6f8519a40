/*
 * Combines several constraint controllers into one verdict per work spec and forwards it to an
 * optional callback. Each controller reports met or not-met for its own constraint.
 * onConstraintsMet then rechecks every reported spec against all controllers and passes on only
 * the specs that no controller holds back, while not-met lists go through unchanged. Every
 * overridden operation and areConstraintsMet hold one shared lock, so replacement, reset and
 * checks never interleave.
 */
package app.work.constraints

import androidx.work.Logger
import constraint.BatteryChargingController
import constraint.BatteryNotLowController
import constraint.ConstraintController
import constraint.NetworkConnectedController
import constraint.NetworkMeteredController
import constraint.NetworkNotRoamingController
import constraint.NetworkUnmeteredController
import constraint.StorageNotLowController
import tracker.Trackers
import model.WorkSpec

internal class WorkConstraintsTracker(
        private val callback: WorkConstraintsCallback?,
        private val controllers: Array<ConstraintController<*>>)
    : ConstraintsStateListener, ConstraintController.ControllerListener {

    private val lock = Any()

    /**
     * Builds seven controllers; the four network controllers share one network tracker.
     */
    internal constructor(trackers: Trackers, callback: WorkConstraintsCallback?)
    : this(
            callback,
            arrayOf(BatteryChargingController(trackers.batteryChargingTracker),
                    BatteryNotLowController(trackers.batteryNotLowTracker),
                    StorageNotLowController(trackers.storageNotLowTracker),
                    NetworkMeteredController(trackers.networkTracker),
                    NetworkNotRoamingController(trackers.networkTracker),
                    NetworkUnmeteredController(trackers.networkTracker),
                    NetworkConnectedController(trackers.networkTracker)))

    /**
     * Resets the states of all the constraint controllers.
     */
    override fun reset() {
        synchronized(lock) { controllers.forEach { it.reset() } }
    }

    /**
     * Replaces the [WorkSpec]s being tracked.
     * @param workSpecs The list of [WorkSpec]s being tracked.
     */
    override fun replaceWorkSpecs(workSpecs: Iterable<WorkSpec>) {
        // Callbacks are detached before replace and reattached after it, so notifications raised
        // while the spec lists are being swapped do not reach this tracker.
        synchronized(lock) {
            // Unregister for all callbacks
            controllers.forEach { it.setCallback(null) }
            // Now replace all the work specs.
            controllers.forEach { it.replace(workSpecs) }
            // Now re-attach.
            controllers.forEach { it.setCallback(this) }
        }
    }

    /**
     * Whether or not all [Constraints] are met for a given [WorkSpec].
     *
     * @param workSpecId The [WorkSpec] to check
     *
     * @return `true` if all [Constraints] are met
     */
    fun areConstraintsMet(workSpecId: String): Boolean {
        synchronized(lock) {
            var matched: ConstraintController<*>? = null
            // The loop stops at the first controller that constrains the spec; with an empty
            // controller array, every spec counts as met.
            for (controller in controllers) {
                if (controller.isConstrained(workSpecId)) {
                    matched = controller
                    break
                }
            }
            if (matched != null) {
                Logger.get().debug(TAG,
                        "Work $workSpecId constrained by ${matched.javaClass.simpleName}")
            }
            return matched == null
        }
    }

    override fun onConstraintsMet(workSpecs: List<WorkSpec>) {
        synchronized(lock) {
            // Calling areConstraintsMet here takes the same lock again, which synchronized allows
            // on the thread that already holds it. A spec survives only if no controller
            // constrains it: battery met but network still constrained drops it.
            val eligible = workSpecs.filter {
                areConstraintsMet(it.id)
            }
            eligible.forEach {
                Logger.get().debug(TAG, "Constraints met for $it")
            }
            // An empty filtered list is still delivered; with a null callback the result is
            // dropped.
            callback?.onAllConstraintsMet(eligible)
        }
    }

    /**
     * These lists are not rechecked, since one unmet constraint is enough to hold the work back.
     */
    override fun onConstraintsNotMet(workSpecs: List<WorkSpec>) {
        synchronized(lock) { callback?.onAllConstraintsNotMet(workSpecs) }
    }

    companion object {
        private val TAG = WorkConstraintsLog.tag
    }
}
