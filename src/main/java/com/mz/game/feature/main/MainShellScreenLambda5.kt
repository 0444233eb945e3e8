package com.mz.game.feature.main

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.mz.game.data.local.canReview
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.data.repository.UserRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.detail.GameDetailScreen
import kotlinx.coroutines.CoroutineScope

// Content of the game detail overlay; renders only while a game is selected.
@Composable
internal fun MainShellScreenLambda5(
    selectedGame: MutableState<SoftwareDisplayItem?>,
    scope: CoroutineScope,
    userRepository: UserRepository,
    context: Context,
    softwareRepository: SoftwareRepository,
    currentUser: MutableState<UserEntity>,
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
): @Composable AnimatedVisibilityScope.() -> Unit = {
    selectedGame.value?.let { game ->
        GameDetailScreen(
            game = game,
            onBack = { closeGameDetail(selectedGame, pendingGameDetailNav, navOverlayStack) },
            currentUserId = currentUser.value.id,
            isAdmin = currentUser.value.isAdmin(),
            canReview = currentUser.value.canReview(),
            isMember = currentUser.value.isMember(),
            onEditRequest = { id -> editSubmissionId.value = id },
            onGameUpdated = { updated -> selectedGame.value = updated },
            onAuthorClick = { uid, uname ->
                openUserProfile(
                    scope = scope,
                    profileHotPostId = profileHotPostId,
                    userRelationNav = userRelationNav,
                    navOverlayStack = navOverlayStack,
                    resolvingUserProfile = resolvingUserProfile,
                    userProfileNav = userProfileNav,
                    userRepository = userRepository,
                    context = context,
                    userId = uid,
                    username = uname,
                )
            },
            onOpenDownloads = { showDownloadManager.value = true },
            onHotDiscussionClick = {
                openHotDiscussion(
                    hotDiscussionReturnGame = hotDiscussionReturnGame,
                    hotDiscussionGame = hotDiscussionGame,
                    selectedGame = selectedGame,
                    showMyHotPosts = showMyHotPosts,
                    selectedTab = selectedTab,
                    game = game,
                )
            },
            onTagClick = { tag ->
                onGameTagClick(
                    searchInitialQuery = searchInitialQuery,
                    showSearchScreen = showSearchScreen,
                    navOverlayStack = navOverlayStack,
                    tag = tag,
                )
            },
            modifier = Modifier.fillMaxSize(),
            softwareRepository = softwareRepository,
        )
    }
}
