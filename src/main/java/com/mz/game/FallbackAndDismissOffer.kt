/*
 * Calls ApiEmergencyBootstrap.fallbackToPrimary first, then dismissOffer, in that order.
 */
package com.mz.game

import com.mz.game.data.remote.ApiEmergencyBootstrap

internal fun fallbackAndDismissOffer() {
    ApiEmergencyBootstrap.fallbackToPrimary()
    ApiEmergencyBootstrap.dismissOffer()
}
