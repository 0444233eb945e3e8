/*
 * Records which of fourteen permissions have been granted, each defaulting to false until set.
 */
package com.mz.game.feature.assistant.onboarding

data class BasicPermissionState(
    val storage: Boolean = false,
    val overlay: Boolean = false,
    val battery: Boolean = false,
    val location: Boolean = false,
    val notifications: Boolean = false,
    val microphone: Boolean = false,
    val camera: Boolean = false,
    val sms: Boolean = false,
    val phone: Boolean = false,
    val bluetooth: Boolean = false,
    val usageStats: Boolean = false,
    val writeSettings: Boolean = false,
    val exactAlarm: Boolean = false,
    val installPackages: Boolean = false,
) {
    /**
     * Only storage, overlay, battery and location are checked, so the other ten flags can all be
     * false and this still returns true.
     */
    val allGranted: Boolean get() = storage && overlay && battery && location
}
