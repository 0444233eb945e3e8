/*
 * Shows the game detail screen for whatever game `selectedGame` holds, and shows nothing when it
 * is null. The caller owns the shell state holders and passes them in. Each is wired to one of the
 * screen's callbacks, so detail actions write back into the shared shell state, either directly or
 * through helpers such as `closeGameDetail`, `openUserProfile`, `openHotDiscussion` and
 * `onGameTagClick`. The screen reads the current user's id and permission flags from `currentUser`
 * on each recomposition.
 */
package com.mz.game.feature.main

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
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
 * Because it extends `AnimatedVisibilityScope`, it can be called only inside an animated
 * visibility content lambda. It takes `MutableState` holders rather than plain values so that its
 * callbacks can change state the caller observes.
 */
@Composable
private fun AnimatedVisibilityScope.MainShellGameDetailContent(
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
) {
    // Reading `selectedGame.value` here makes this composable recompose when it changes. A null
    // value renders nothing, and when `onGameUpdated` replaces the value, the detail is redrawn
    // with the updated item.
    selectedGame.value?.let { game ->
        GameDetailScreen(
            game = game,
            onBack = {
                closeGameDetail(
                    selectedGame,
                    pendingGameDetailNav,
                    navOverlayStack,
                )
            },
            currentUserId = currentUser.value.id,
            isAdmin = currentUser.value.isAdmin,
            canReview = currentUser.value.canReview(),
            isMember = currentUser.value.isMember,
            onEditSubmission = { submissionId ->
                editSubmissionId.value = submissionId
            },
            onGameUpdated = { updated ->
                selectedGame.value = updated
            },
            onUserClick = remember(scope, userRepository, context) {
                { authorId, authorName ->
                    openUserProfile(
                        scope,
                        profileHotPostId,
                        userRelationNav,
                        navOverlayStack,
                        resolvingUserProfile,
                        userProfileNav,
                        userRepository,
                        context,
                        authorId,
                        authorName,
                    )
                }
            },
            onOpenDownloads = {
                showDownloadManager.value = true
            },
            onStartDiscussion = remember(game) {
                {
                    // Keying `remember` on `game` hands the screen the same lambda across
                    // recompositions until the shown game changes, and then a new lambda that
                    // passes the new game. `onUserClick` above is keyed the same way on `scope`,
                    // `userRepository` and `context`.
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
                onGameTagClick(
                    searchInitialQuery,
                    showSearchScreen,
                    navOverlayStack,
                    tag,
                )
            },
            modifier = Modifier.fillMaxSize(),
            softwareRepository = softwareRepository,
        )
    }
}
