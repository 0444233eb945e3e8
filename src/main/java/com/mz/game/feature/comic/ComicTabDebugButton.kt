/*
 * Draws an icon button that sets the Dongman navigation in the shared ComicHubState to its debug
 * destination.
 */
package com.mz.game.feature.comic

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.mz.game.feature.comic.aggregation.DongmanNav

@Composable
internal fun comicTabDebugButton(state: ComicHubState) {
    // The click only assigns DongmanNav.Debug; nothing else changes here.
    IconButton(onClick = { state.dongmanNav = DongmanNav.Debug }) {
        Icon(
            imageVector = Icons.Filled.BugReport,
            contentDescription = "DEBUG",
        )
    }
}
