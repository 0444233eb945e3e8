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
                onFirst = onSecond,
                onSecond = onFirst,
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}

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
    // Has only a title and no actions, unlike the other bars.
    TopAppBar(
        title = { ComicTopAppBarTitle() },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}

/**
 * Forces the dark scheme and turns dynamic colour off so the preview does not depend on the device
 * wallpaper palette.
 */
@Preview
@Composable
private fun MainShellScreenPreview() {
    CommunityTheme(darkTheme = true, dynamicColor = false) {
        // Called with no arguments, so every parameter of MainShellScreen must have a default for
        // this preview to compile.
        MainShellScreen()
    }
}

/**
 * Each setter replaces the held value and so schedules recomposition for every reader of that
 * state; passing null clears it.
 */
private fun setUserEntity(target: MutableState<UserEntity?>, value: UserEntity?) {
    target.value = value
}

private fun setMainTab(target: MutableState<MainTab>, value: MainTab) {
    target.value = value
}

private fun setSoftwareDisplayItem(target: MutableState<SoftwareDisplayItem?>, value: SoftwareDisplayItem?) {
    target.value = value
}

private fun setStringList(target: MutableState<List<String>>, value: List<String>) {
    target.value = value
}

private fun setAssistantLanding(target: MutableState<AssistantLanding?>, value: AssistantLanding?) {
    target.value = value
}

private fun setStringA(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setStringB(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setStringC(target: MutableState<String>, value: String) {
    target.value = value
}

/**
 * Reading the value during composition subscribes the caller, so a later change to this state
 * recomposes it.
 */
private fun readBoolean(target: State<Boolean>): Boolean = target.value

/**
 * Writes through intValue rather than value, which keeps the Int primitive and avoids boxing on
 * each update.
 */
private fun setIntA(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setIntB(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setIntC(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setIntD(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setStringD(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setIntE(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setStringE(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setHomeSection(target: MutableState<HomeSection>, value: HomeSection) {
    target.value = value
}

private fun setStringF(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setIntF(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setIntG(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setPendingGameDetailNav(target: MutableState<PendingGameDetailNav?>, value: PendingGameDetailNav?) {
    target.value = value
}

private fun setStringG(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setStringH(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setUserProfileNav(target: MutableState<UserProfileNav?>, value: UserProfileNav?) {
    target.value = value
}

private fun setUserRelationNav(target: MutableState<UserRelationNav?>, value: UserRelationNav?) {
    target.value = value
}

private fun setStringI(target: MutableState<String?>, value: String?) {
    target.value = value
}

private fun setExternalResourceDisplayItem(
    target: MutableState<ExternalResourceDisplayItem?>,
    value: ExternalResourceDisplayItem?,
) {
    target.value = value
}

private fun setLong(target: MutableState<Long?>, value: Long?) {
    target.value = value
}

private fun setComicReaderNav(target: MutableState<ComicReaderNav?>, value: ComicReaderNav?) {
    target.value = value
}

private fun setCopyNovelReaderNav(target: MutableState<CopyNovelReaderNav?>, value: CopyNovelReaderNav?) {
    target.value = value
}
