/*
 * Returned from a DisposableEffect, it unregisters the broadcast receiver from the given context
 * when the effect leaves composition or restarts its keys.
 */
package com.mz.game.feature.assistant

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * The receiver should have been registered on this same context, since unregistering goes through
 * it.
 */
class ReceiverUnregisterOnDispose(
    private val disposableEffectScope: DisposableEffectScope,
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // Failures (e.g. the receiver is no longer registered) are ignored.
        runCatching { context.unregisterReceiver(receiver) }
    }
}
