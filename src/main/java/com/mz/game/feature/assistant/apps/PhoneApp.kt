/*
 * Holds one app's display label, package name and launchability.
 */
package com.mz.game.feature.assistant.apps

data class PhoneApp(val label: String, val packageName: String, val launchable: Boolean)
