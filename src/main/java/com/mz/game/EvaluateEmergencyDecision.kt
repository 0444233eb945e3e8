/*
 * Returns the Decision that ApiEmergencyBootstrap.evaluate yields for the given app version.
 */
package com.mz.game

import com.mz.game.data.remote.ApiEmergencyBootstrap

private suspend fun evaluateEmergencyDecision(
    appVersion: String,
): ApiEmergencyBootstrap.Decision {
    return ApiEmergencyBootstrap.evaluate(appVersion)
}
