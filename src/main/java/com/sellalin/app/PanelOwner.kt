/*
 * Supplies a standalone lifecycle, saved-state registry and ViewModel store for a panel that no
 * activity hosts. start attaches the saved-state controller, restores it with no bundle, then
 * moves the lifecycle straight to RESUMED. stop moves it to DESTROYED and clears the store, which
 * clears every ViewModel in it. start has to run before composed content relies on these owners.
 */
package com.sellalin.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Gives the panel its own [androidx.lifecycle.Lifecycle], saved-state and
 * [androidx.lifecycle.ViewModelStore].
 */
internal class PanelOwner : LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {
    private val registry = LifecycleRegistry(this)
    private val saved = SavedStateRegistryController.create(this)
    override val viewModelStore = ViewModelStore()

    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry get() = saved.savedStateRegistry

    fun start() {
        // Both calls run while the lifecycle is still INITIALIZED, as the controller requires. The
        // null bundle means there is no earlier state to restore.
        saved.performAttach()
        saved.performRestore(null)
        registry.currentState = Lifecycle.State.RESUMED
    }

    /** Idempotent — a second call is a no-op once destroyed. */
    fun stop() {
        if (registry.currentState == Lifecycle.State.DESTROYED) return
        registry.currentState = Lifecycle.State.DESTROYED
        viewModelStore.clear()
    }
}
