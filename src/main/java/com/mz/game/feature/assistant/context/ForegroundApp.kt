/*
 * Holds one foreground app sighting with its package, activity, label and timestamp.
 */
package com.mz.game.feature.assistant.context

data class ForegroundApp(
    val packageName: String,
    val activity: String,
    val label: String,
    val atMillis: Long,
)
