/*
 * Drives a SavedStateRegistryController for one owner. create builds the restarter, performRestore
 * feeds the saved Bundle into the registry before the owner reaches STARTED, and performSave
 * writes registry state out. The first restore runs performAttach, which requires the owner to
 * still be INITIALIZED and then sets isRestored so that check is not repeated.
 */
package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

class SavedStateRestarter private constructor(private val owner: SavedStateRegistryOwner) {

    private val savedStateController: SavedStateRegistryController
    /**
     * Returns the registry held by the controller, not the controller itself.
     */
    val savedStateRegistryController: SavedStateRegistry get() = savedStateController.savedStateRegistry

    private var isRestored = false

    init {
        this.savedStateController = SavedStateRegistryController.create(owner)
    }

    fun performAttach() {
        val lifecycle = owner.lifecycle
        if (lifecycle.currentState !== Lifecycle.State.INITIALIZED) {
            throw IllegalStateException(
                    "Restarter must be created only during owner's initialization stage")
        }
        // The controller attaches the registry to the lifecycle on its first restore. Marks the
        // registry as attached, so performRestore attaches at most once.
        this.isRestored = true
    }

    fun performRestore(savedState: Bundle?) {
        if (!isRestored) {
            performAttach()
        }
        val lifecycle = owner.lifecycle
        // Restoring is allowed in any lifecycle state below STARTED. In STARTED or RESUMED it
        // throws, so a call while RESUMED fails.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            savedStateController.performRestore(savedState)
        } else {
            throw IllegalStateException(
                "performRestore cannot be called when owner is ${lifecycle.currentState}")
        }
    }

    fun performSave(outBundle: Bundle) {
        // Writes the registry's state into the caller's bundle, with no lifecycle check.
        savedStateController.performSave(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateRestarter {
            return SavedStateRestarter(owner)
        }
    }
}
