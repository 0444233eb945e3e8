/*
 * Disposal result that undoes window changes on an activity. It resets the requested orientation
 * to unspecified, clears the keep-screen-on flag and shows the system bars again.
 */
package com.mz.game.feature.comic.aggregation

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * A null activity makes dispose do nothing, since every step goes through a safe call.
 */
internal class ScreenRestorer(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
        // The insets controller is taken from the window's decor view and shows only the system
        // bars; if there is no window, this step is skipped.
        activity?.window?.let { window ->
            WindowCompat.getInsetsController(window, window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
