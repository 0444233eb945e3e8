/*
 * When the tab becomes hidden while probing is running, prepares the state for a later probe
 * restart.
 */
package com.mz.game.feature.comic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun ProbeRestartEffect(tabVisible: Boolean, state: ComicHubState) {
    LaunchedEffect(tabVisible) {
        // Only the hidden case acts; becoming visible again does nothing here.
        if (!tabVisible && state.nodesProbing) {
            state.prepareNodeProbeRestart()
        }
    }
}
