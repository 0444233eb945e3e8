/*
 * Gives views hosted outside an Activity, such as a floating window, their own lifecycle,
 * ViewModel store and saved-state registry. Saved state is attached and restored from an empty
 * Bundle during construction, before any lifecycle event arrives. Callers then move the state with
 * handleEvent. destroy sends the remaining events down in order and clears the store.
 */
package com.mz.game.feature.assistant.floating

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/**
 * 为悬浮窗中的视图提供一套 Lifecycle + ViewModelStore + SavedStateRegistry。
 */
class OverlayLifecycleOwner : LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {

    private val registry = LifecycleRegistry(this)
    private val store = ViewModelStore()
    private val savedStateController = SavedStateRegistryController.create(this)

    override val lifecycle: Lifecycle get() = registry

    override val viewModelStore: ViewModelStore get() = store

    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateController.savedStateRegistry

    init {
        // performAttach needs the lifecycle still at INITIALIZED, and performRestore must run
        // before the owner starts, so both run here first.
        savedStateController.performAttach()
        savedStateController.performRestore(Bundle())
        registry.currentState = Lifecycle.State.INITIALIZED
    }

    fun handleEvent(event: Lifecycle.Event) {
        registry.handleLifecycleEvent(event)
    }

    /** 释放生命周期与 ViewModelStore。 */
    fun destroy() {
        // A registry still at INITIALIZED never got ON_CREATE, and a destroyed one has nothing
        // left, so neither gets events; the store is cleared either way. From RESUMED this sends
        // ON_PAUSE, ON_STOP, then ON_DESTROY.
        if (registry.currentState != Lifecycle.State.DESTROYED &&
            registry.currentState != Lifecycle.State.INITIALIZED
        ) {
            // 按顺序分发剩余的生命周期事件。
            if (registry.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            }
            if (registry.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            }
            if (registry.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            }
        }
        store.clear()
    }
}
