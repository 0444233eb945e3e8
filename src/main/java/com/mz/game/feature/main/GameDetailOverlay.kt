/*
 * Shows the game detail screen full size while a game is selected and maps each of its callbacks
 * onto MutableState holders that the caller owns. The composable keeps no UI state of its own
 * beyond one remembered callback. Closing the screen, opening a user profile, hot discussion and
 * tag search each go through a helper that receives the state holders it changes, while download
 * manager and edit id are set directly. Permission flags come from currentUser, and canReview
 * decides whether editing is allowed.
 */
package com.mz.game.feature.main

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.mz.game.data.local.canReview
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.data.repository.UserRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.detail.GameDetailScreen
import kotlinx.coroutines.CoroutineScope

/**
 * 游戏详情全屏覆盖层的内容；未选中游戏时不显示任何内容。
 */
@Composable
internal fun GameDetailOverlay(
    selectedGame: MutableState<SoftwareDisplayItem?>,
    scope: CoroutineScope,
    userRepository: UserRepository,
    context: Context,
    softwareRepository: SoftwareRepository,
    currentUser: UserEntity,
    pendingGameDetailNav: MutableState<PendingGameDetailNav?>,
    navOverlayStack: MutableState<List<String>>,
    editSubmissionId: MutableState<String?>,
    profileHotPostId: MutableState<String?>,
    userRelationNav: MutableState<UserRelationNav?>,
    resolvingUserProfile: MutableState<Boolean>,
    userProfileNav: MutableState<UserProfileNav?>,
    showDownloadManager: MutableState<Boolean>,
    hotDiscussionReturnGame: MutableState<SoftwareDisplayItem?>,
    hotDiscussionGame: MutableState<SoftwareDisplayItem?>,
    showMyHotPosts: MutableState<Boolean>,
    selectedTab: MutableState<MainTab>,
    searchInitialQuery: MutableState<String>,
    showSearchScreen: MutableState<Boolean>,
) {
    // Rendering hangs on selectedGame, so setting it to null removes the overlay, and
    // onGameUpdated writing a new item into it makes the screen recompose with that item.
    selectedGame.value?.let { game ->
        GameDetailScreen(
            game = game,
            onBack = {
                closeGameDetail(selectedGame, pendingGameDetailNav, navOverlayStack)
            },
            currentUserId = currentUser.id,
            isAdmin = currentUser.isAdmin,
            canEdit = currentUser.canReview(),
            isMember = currentUser.isMember,
            onEditSubmissionIdChange = { editSubmissionId.value = it },
            onGameUpdated = { selectedGame.value = it },
            modifier = Modifier.fillMaxSize(),
            onUserProfileClick = { userId, userName ->
                openUserProfile(
                    scope,
                    profileHotPostId,
                    userRelationNav,
                    navOverlayStack,
                    resolvingUserProfile,
                    userProfileNav,
                    userRepository,
                    context,
                    userId,
                    userName,
                )
            },
            onShowDownloadManager = { showDownloadManager.value = true },
            onHotDiscussionClick = remember(game) {
                {
                    // remember(game) keeps this lambda as the same instance across recompositions
                    // and builds a new one only when the shown game changes, so the captured game
                    // always matches the one on screen.
                    openHotDiscussion(
                        hotDiscussionReturnGame,
                        hotDiscussionGame,
                        selectedGame,
                        showMyHotPosts,
                        selectedTab,
                        game,
                    )
                }
            },
            onTagClick = { tag ->
                onGameTagClick(searchInitialQuery, showSearchScreen, navOverlayStack, tag)
            },
            softwareRepository = softwareRepository,
        )
    }
}
