/*
 * Returns the outcome of ApiEmergencyBootstrap.trySeed for the given seed index.
 */
package com.mz.game

import com.mz.game.data.remote.ApiEmergencyBootstrap

internal fun probeSeedOutcome(
    seedIndex: Int,
): ApiEmergencyBootstrap.SeedProbeOutcome = ApiEmergencyBootstrap.trySeed(seedIndex)
