/*
 * Returned from a DisposableEffect, it puts a window's soft input mode back to the value the
 * caller saved, once the effect is disposed.
 */
package com.mz.game.feature.assistant

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

class WindowSoftInputRestore(
    private val window: Window?,
    private val originalSoftInputMode: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // If either the window or the saved mode is null, disposal leaves the window unchanged.
        val target = window ?: return
        val softMode = originalSoftInputMode ?: return
        target.setSoftInputMode(softMode)
    }
}
