/*
 * Shows the game detail screen as a full-screen overlay whenever a game is selected, and turns its
 * callbacks into writes on shared MutableState holders or calls to closeGameDetail,
 * openUserProfile, openHotDiscussion and onGameTagClick. Permission flags (id, admin, review,
 * member) are read from currentUser on every composition. The starting tab, highlighted comment
 * and reply ids, and navigation hint come from pendingGameDetailNav. Closing passes the selection,
 * the pending navigation and the overlay stack to closeGameDetail together, so those three states
 * are updated in one step.
 */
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
import com.mz.game.feature.detail.GameDetailTab
import kotlinx.coroutines.CoroutineScope

/** 游戏详情覆盖层 */
internal class GameDetailOverlay(
    private val selectedGame: MutableState<SoftwareDisplayItem?>,
    private val scope: CoroutineScope,
    private val userRepository: UserRepository,
    private val context: Context,
    private val softwareRepository: SoftwareRepository,
    private val currentUser: MutableState<UserEntity>,
    private val pendingGameDetailNav: MutableState<PendingGameDetailNav>,
    private val navOverlayStack: MutableState<List<String>>,
    private val editSubmissionId: MutableState<String?>,
    private val profileHotPostId: MutableState<String?>,
    private val userRelationNav: MutableState<UserRelationNav?>,
    private val resolvingUserProfile: MutableState<Boolean>,
    private val userProfileNav: MutableState<UserProfileNav?>,
    private val showDownloadManager: MutableState<Boolean>,
    private val hotDiscussionReturnGame: MutableState<SoftwareDisplayItem?>,
    private val hotDiscussionGame: MutableState<SoftwareDisplayItem?>,
    private val showMyHotPosts: MutableState<Boolean>,
    private val selectedTab: MutableState<MainTab>,
    private val searchInitialQuery: MutableState<String>,
    private val showSearchScreen: MutableState<Boolean>,
) {
    /**
     * Composes nothing while selectedGame is null. Because onGameUpdated writes the new item back
     * into selectedGame, the next recomposition renders the updated game without closing the
     * overlay. User-profile, hot-discussion and tag callbacks share navOverlayStack, search and
     * tab state with the rest of the main screen, so changes to those holders affect other
     * overlays too.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The let captures the non-null item for this composition. onOpenHotDiscussion passes that
        // captured item, not a fresh read of selectedGame, so the hot discussion opens for the
        // game shown when the callback was created.
        selectedGame.value?.let { item ->
            GameDetailScreen(
                game = item,
                onBack = { closeGameDetail(selectedGame, pendingGameDetailNav, navOverlayStack) },
                currentUserId = currentUser.value.id,
                isAdmin = currentUser.value.isAdmin,
                canReview = canReview(currentUser.value),
                isMember = currentUser.value.isMember,
                onEditSubmission = { id -> editSubmissionId.value = id },
                onGameUpdated = { selectedGame.value = it },
                initialTab = pendingGameDetailNav.value.initialTab,
                highlightCommentId = pendingGameDetailNav.value.highlightCommentId,
                highlightReplyId = pendingGameDetailNav.value.highlightReplyId,
                navigationHint = pendingGameDetailNav.value.navigationHint,
                onUserClick = { userId, username ->
                    openUserProfile(
                        scope = scope,
                        profileHotPostId = profileHotPostId,
                        userRelationNav = userRelationNav,
                        navOverlayStack = navOverlayStack,
                        resolvingUserProfile = resolvingUserProfile,
                        userProfileNav = userProfileNav,
                        userRepository = userRepository,
                        context = context,
                        userId = userId,
                        username = username,
                    )
                },
                onOpenDownloadManager = { showDownloadManager.value = true },
                onOpenHotDiscussion = {
                    openHotDiscussion(
                        hotDiscussionReturnGame,
                        hotDiscussionGame,
                        selectedGame,
                        showMyHotPosts,
                        selectedTab,
                        item,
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
}
