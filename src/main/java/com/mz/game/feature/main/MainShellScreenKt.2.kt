package com.mz.game.feature.main

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.zIndex
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.remote.dto.ComicWorkDto
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.comic.ComicHubState
import com.mz.game.feature.comic.aggregation.ComicAggregationSource
import com.mz.game.feature.comic.aggregation.CopyMangaContentTab
import com.mz.game.feature.comic.aggregation.CopyMangaNav
import com.mz.game.feature.comic.aggregation.DongmanNav

/**
 * Each back press closes exactly one layer and returns, and the first matching check wins. The
 * order of these checks is the back priority, so moving one changes which layer closes first.
 */
private fun onBackPressed(
    suppressComicBack: Boolean,
    comicHubState: ComicHubState,
    context: Context,
    noticeDialog: MutableState<String?>,
    detailSheet: MutableState<String?>,
    navStack: MutableState<List<String>>,
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    gameDetail: MutableState<SoftwareDisplayItem?>,
    gameDetailOpen: MutableState<Boolean>,
    gameOverlay: MutableState<*>,
    gameDetailOrigin: MutableState<PendingGameDetailNav?>,
    profilePage: MutableState<String?>,
    hotPost: MutableState<String?>,
    hotPostDraft: MutableState<String?>,
    imagePreview: MutableState<String?>,
    dialogOpen: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    filterOpen: MutableState<Boolean>,
    sidebarOpen: MutableState<Boolean>,
    searchPanelOpen: MutableState<Boolean>,
    aggregationPanelOpen: MutableState<Boolean>,
    commentsOpen: MutableState<Boolean>,
    shareOpen: MutableState<Boolean>,
    creatorPage: MutableState<String?>,
    novelPage: MutableState<String?>,
    tagPage: MutableState<String?>,
    dongmanPage: MutableState<DongmanNav?>,
    reportOpen: MutableState<Boolean>,
    jmanWorkId: MutableState<String?>,
    loginPromptOpen: MutableState<Boolean>,
    pendingAction: MutableState<String?>,
    bottomSheetOpen: MutableState<Boolean>,
    hotDiscussion: MutableState<String?>,
    currentTab: MutableState<MainTab>,
    hotDiscussionOrigin: MutableState<String?>,
    searchOverlayOpen: MutableState<Boolean>,
    drawerOpen: MutableState<Boolean>,
    drawerContent: MutableState<String?>,
    detailPopup: MutableState<String?>,
    lastBackPressTime: MutableState<Long>,
) {
    if (noticeDialog.value != null) {
        noticeDialog.value = null
        return
    }
    if (detailSheet.value != null) {
        detailSheet.value = null
        return
    }
    // Search and game detail close here only when they are on top of navStack. If they are not on
    // top, they are still caught by the later checks without that condition.
    val top = navStack.value.lastOrNull()
    if (top == "search" && searchOpen.value) {
        closeSoftwareSearch(searchOpen, searchQuery, navStack)
        return
    }
    if (top == "game" && (gameDetail.value != null || gameDetailOpen.value || gameOverlay.value != null)) {
        closeGameDetail(gameDetail, gameDetailOrigin, navStack)
        return
    }
    // Profile, detail sheet and notice are cleared together, and the "profile" entry is dropped
    // from navStack.
    if (top == "profile" && (profilePage.value != null || detailSheet.value != null || noticeDialog.value != null)) {
        noticeDialog.value = null
        profilePage.value = null
        detailSheet.value = null
        dropNavOverlay(navStack, "profile")
        return
    }
    if (top == "hotPost" && hotPost.value != null) {
        hotPost.value = null
        hotPostDraft.value = null
        return
    }
    if (profilePage.value != null) {
        noticeDialog.value = null
        profilePage.value = null
        dropNavOverlay(navStack, "profile")
        return
    }
    if (gameDetail.value != null) {
        closeGameDetail(gameDetail, gameDetailOrigin, navStack)
        return
    }
    if (hotPost.value != null) {
        hotPost.value = null
        hotPostDraft.value = null
        return
    }
    if (imagePreview.value != null) {
        imagePreview.value = null
        return
    }
    if (dialogOpen.value) {
        dialogOpen.value = false
        return
    }
    if (menuOpen.value) {
        menuOpen.value = false
        return
    }
    if (filterOpen.value) {
        filterOpen.value = false
        return
    }
    if (sidebarOpen.value) {
        // While the sidebar is open, layers shown above it close first, one per press. The sidebar
        // itself closes only when none of them remain. The comments, drawer and popup branches
        // follow the same pattern.
        when {
            detailSheet.value != null -> detailSheet.value = null
            profilePage.value != null -> profilePage.value = null
            noticeDialog.value != null -> noticeDialog.value = null
            gameDetail.value != null -> closeGameDetail(gameDetail, gameDetailOrigin, navStack)
            else -> sidebarOpen.value = false
        }
        return
    }
    if (searchPanelOpen.value) {
        when {
            // The aggregation panel sits inside the search panel, so it closes before the panel
            // does.
            aggregationPanelOpen.value -> aggregationPanelOpen.value = false
            detailSheet.value != null -> detailSheet.value = null
            profilePage.value != null -> {
                noticeDialog.value = null
                profilePage.value = null
                dropNavOverlay(navStack, "profile")
            }
            noticeDialog.value != null -> noticeDialog.value = null
            else -> searchPanelOpen.value = false
        }
        return
    }
    if (commentsOpen.value) {
        when {
            detailSheet.value != null -> detailSheet.value = null
            profilePage.value != null -> profilePage.value = null
            noticeDialog.value != null -> noticeDialog.value = null
            gameDetail.value != null -> closeGameDetail(gameDetail, gameDetailOrigin, navStack)
            else -> commentsOpen.value = false
        }
        return
    }
    if (aggregationPanelOpen.value) {
        aggregationPanelOpen.value = false
        return
    }
    if (shareOpen.value) {
        shareOpen.value = false
        return
    }
    if (creatorPage.value != null) {
        creatorPage.value = null
        return
    }
    if (novelPage.value != null) {
        novelPage.value = null
        return
    }
    if (tagPage.value != null) {
        tagPage.value = null
        return
    }
    if (dongmanPage.value != null) {
        dongmanPage.value = null
        return
    }
    if (reportOpen.value) {
        reportOpen.value = false
        return
    }
    if (jmanWorkId.value != null) {
        jmanWorkId.value = null
        return
    }
    // The login prompt and the pending action are cleared together, so neither is left without the
    // other.
    if (loginPromptOpen.value || pendingAction.value != null) {
        loginPromptOpen.value = false
        pendingAction.value = null
        return
    }
    if (bottomSheetOpen.value) {
        bottomSheetOpen.value = false
        return
    }
    if (searchOverlayOpen.value) {
        searchOverlayOpen.value = false
        return
    }
    if (drawerOpen.value) {
        when {
            detailSheet.value != null -> detailSheet.value = null
            profilePage.value != null -> profilePage.value = null
            noticeDialog.value != null -> noticeDialog.value = null
            gameDetail.value != null -> closeGameDetail(gameDetail, gameDetailOrigin, navStack)
            else -> {
                drawerOpen.value = false
                drawerContent.value = null
            }
        }
        return
    }
    if (detailPopup.value != null) {
        when {
            detailSheet.value != null -> detailSheet.value = null
            profilePage.value != null -> profilePage.value = null
            noticeDialog.value != null -> noticeDialog.value = null
            gameDetail.value != null -> closeGameDetail(gameDetail, gameDetailOrigin, navStack)
            else -> detailPopup.value = null
        }
        return
    }
    if (gameDetail.value != null) {
        closeGameDetail(gameDetail, gameDetailOrigin, navStack)
        return
    }
    if (searchOpen.value) {
        closeSoftwareSearch(searchOpen, searchQuery, navStack)
        return
    }

    // The hot-discussion, 漫画-tab, tab-to-Home and double-press-exit steps that ended this
    // order now end the live BackHandler in MainShellScreenKt.kt.
}

private fun onJmanWorkSelected(
    comicHubState: ComicHubState,
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    navStack: MutableState<List<String>>,
    jmanWorkId: MutableState<Long?>,
    currentTab: MutableState<MainTab>,
    work: ComicWorkDto,
) {
    closeSoftwareSearch(searchOpen, searchQuery, navStack)
    comicHubState.selectedAggregationSource = ComicAggregationSource.JMAN
    jmanWorkId.value = work.id
    currentTab.value = MainTab.Comic
}

private fun onDongmanVideoSelected(
    comicHubState: ComicHubState,
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    navStack: MutableState<List<String>>,
    dongmanList: MutableState<List<DongmanVideoItem>>,
    dongmanPage: MutableState<DongmanNav?>,
    currentTab: MutableState<MainTab>,
    item: DongmanVideoItem,
) {
    closeSoftwareSearch(searchOpen, searchQuery, navStack)
    comicHubState.selectedAggregationSource = ComicAggregationSource.DONGMAN
    // The dongman hub navigation is reset and the list emptied before the detail page is set, so
    // going back from the detail lands on a fresh hub.
    comicHubState.dongmanNav = DongmanNav.Hub
    dongmanList.value = emptyList()
    dongmanPage.value = DongmanNav.Detail(item.id, item.name)
    currentTab.value = MainTab.Comic
}

private fun onSoftwareItemSelected(
    softwareDetailId: MutableState<String?>,
    softwareDetailOrigin: MutableState<PendingGameDetailNav?>,
    navStack: MutableState<List<String>>,
    gameDetail: MutableState<SoftwareDisplayItem?>,
    item: SoftwareDisplayItem,
) {
    // A null reviewStatus counts as approved. Any other non-approved item is shown from the item
    // itself through gameDetail rather than opened by id.
    if (item.reviewStatus != null && item.reviewStatus != "approved") {
        gameDetail.value = item
    } else {
        openSoftwareDetail(navStack, softwareDetailOrigin, softwareDetailId, item.id)
    }
}

private fun onUserUpdated(
    onUserChanged: (UserEntity) -> Unit,
    user: MutableState<UserEntity?>,
    updated: UserEntity,
) {
    // Local state is updated before the callback runs, so the callback sees the screen already
    // showing the new user.
    user.value = updated
    onUserChanged(updated)
}
