/*
 * Builds the Material 3 top app bars for the main shell's sections. Each one wraps TopAppBar and
 * sets its container color to the theme's surface color. Callers pass click callbacks and, for
 * some bars, a selected index or visibility flags. Each bar forwards these unchanged to its title,
 * navigation-icon or actions slot composables, so these functions keep no state of their own. The
 * comic bar is private, takes no parameters and has only a title.
 */
package com.mz.game.feature.main

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.tooling.preview.Preview
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.domain.model.ExternalResourceDisplayItem
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.assistant.AssistantLanding
import com.mz.game.feature.comic.aggregation.CopyNovelReaderNav
import com.mz.game.feature.home.HomeSection
import com.mz.game.ui.theme.CommunityTheme

/**
 * The defaults let it render with index 0 and a no-op navigate callback. The index is passed as-is
 * to the actions slot.
 */
@Composable
fun MineTopAppBar(
    selected: Int = 0,
    onNavigate: () -> Unit = {},
) {
    TopAppBar(
        title = { MineTopAppBarTitle() },
        actions = {
            MineTopAppBarActions(selected = selected, onNavigate = onNavigate)
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}

/**
 * Only the first callback is required. The second and third default to no-ops, so a caller can
 * wire a single action.
 */
@Composable
fun HomeTopAppBar(
    onFirstClick: () -> Unit,
    onSecondClick: () -> Unit = {},
    onThirdClick: () -> Unit = {},
) {
    TopAppBar(
        title = { HomeTopAppBarTitle() },
        actions = {
            HomeTopAppBarActions(onFirst = onFirstClick, onSecond = onSecondClick, onThird = onThirdClick)
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}

@Composable
fun RecommendTopAppBar(
    onFirst: () -> Unit = {},
    onSecond: () -> Unit = {},
) {
    TopAppBar(
        title = {
            RecommendTopAppBarTitle()
        },
        actions = {
            RecommendTopAppBarActions(
                onFirst = onFirst,
                onSecond = onSecond,
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}

/**
 * Both flags default to false. The search flag goes to the navigation-icon slot and the assistant
 * flag goes to the actions slot, each with its own callback.
 */
@Composable
fun HotTopAppBar(
    title: String,
    showSearch: Boolean = false,
    onSearchClick: () -> Unit = {},
    showAssistant: Boolean = false,
    onAssistantClick: () -> Unit = {},
) {
    TopAppBar(
        title = { HotTopAppBarTitle(title = title) },
        navigationIcon = { HotTopAppBarNavigationIcon(showSearch = showSearch, onSearchClick = onSearchClick) },
        actions = {
            HotTopAppBarActions(showAssistant = showAssistant, onAssistantClick = onAssistantClick)
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}

@Composable
private fun ComicTopAppBar() {
    TopAppBar(
        title = { ComicTopAppBarTitle() },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}

@Preview
@Composable
private fun MainShellScreenPreview() {
    // Pins the preview to the dark theme with dynamic color turned off.
    CommunityTheme(darkTheme = true, dynamicColor = false) {
        // It is called with no arguments, so the preview shows the shell with its default
        // parameters.
        MainShellScreen()
    }
}
