/*
 * Version-update checks that combine the server's update flags with AppVersionLabels comparisons.
 */
package com.mz.game.data.remote.dto

import com.mz.game.utils.AppVersionLabels

fun AppStatus.needsForcedVersionUpdate(currentVersion: String): Boolean {
    if (forceUpdate) return true
    return AppVersionLabels.needsUpdate(currentVersion, requiredVersion)
}

fun AppStatus.hasOptionalVersionUpdate(currentVersion: String): Boolean {
    if (optionalUpdate) return true
    val latest = latestVersion.ifBlank { requiredVersion }
    if (latest.isBlank()) return false
    // Without the optionalUpdate flag, a forced update suppresses the optional one.
    return AppVersionLabels.needsUpdate(currentVersion, latest) && !needsForcedVersionUpdate(currentVersion)
}

fun AppStatus.needsVersionUpdate(currentVersion: String): Boolean = needsForcedVersionUpdate(currentVersion)
