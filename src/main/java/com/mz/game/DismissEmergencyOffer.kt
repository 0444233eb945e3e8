/*
 * Forwards to ApiEmergencyBootstrap.dismissOffer for callers within this package.
 */
package com.mz.game

import com.mz.game.data.remote.ApiEmergencyBootstrap

internal fun dismissEmergencyOffer() {
    ApiEmergencyBootstrap.dismissOffer()
}
