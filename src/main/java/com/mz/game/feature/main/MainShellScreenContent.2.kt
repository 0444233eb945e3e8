package com.mz.game.feature.main

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.mz.game.data.local.canReview
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthRepository
import com.mz.game.data.repository.UserRepository
import com.mz.game.feature.assistant.AssistantLanding
import com.mz.game.feature.mine.MineTabScreen
import com.mz.game.feature.profile.UserProfileTab
import com.mz.game.feature.profile.UserRelationMode
import com.mz.game.feature.profile.UserStatsTarget
import kotlinx.coroutines.CoroutineScope

/** Content of the "Mine" tab shown inside the main shell. */
private class MainShellScreenContent(
    private val tabSidePadding: PaddingValues,
    private val authRepository: AuthRepository,
    private val userDao: UserDao,
    private val currentUser: MutableState<UserEntity>,
    private val onUserUpdated: (UserEntity) -> Unit,
    private val scope: CoroutineScope,
    private val userRepository: UserRepository,
    private val context: Context,
    private val onLogoutClick: () -> Unit,
    private val unreadNotificationCount: MutableIntState,
    private val showSettings: MutableState<Boolean>,
    private val showUploadGame: MutableState<Boolean>,
    private val showMyUploads: MutableState<Boolean>,
    private val showFavoriteGames: MutableState<Boolean>,
    private val showDownloadManager: MutableState<Boolean>,
    private val showLuguHelp: MutableState<Boolean>,
    private val assistantLanding: MutableState<AssistantLanding>,
    private val assistantMarketCardId: MutableState<String>,
    private val assistantDraftId: MutableState<String>,
    private val assistantConversationId: MutableState<String>,
    private val showAssistant: MutableState<Boolean>,
    private val showReviewCenter: MutableState<Boolean>,
    private val profileHotPostId: MutableState<String?>,
    private val userRelationNav: MutableState<UserRelationNav?>,
    private val navOverlayStack: MutableState<List<String>>,
    private val resolvingUserProfile: MutableState<Boolean>,
    private val userProfileNav: MutableState<UserProfileNav?>,
) {
    /**
     * Each visible entry only flips its flag or nav state to true or non-null. Nothing here resets
     * them, so closing a screen happens wherever that state is read.
     */
    @Composable
    operator fun invoke() {
        // Padding comes after fillMaxSize, so the box takes the whole area and the tab content is
        // inset by tabSidePadding inside it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(tabSidePadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The user is read during composition, so both the profile passed in and
            // reviewAvailable follow every change to currentUser. On an update, the local state is
            // written before onUserUpdated runs, so the caller's callback runs with this screen's
            // state already holding the new user.
            MineTabScreen(
                currentUser = currentUser.value,
                authRepository = authRepository,
                userDao = userDao,
                onUserUpdate = { updated ->
                    currentUser.value = updated
                    onUserUpdated(updated)
                },
                onSettingsClick = { showSettings.value = true },
                onUploadGameClick = { showUploadGame.value = true },
                onMyUploadsClick = { showMyUploads.value = true },
                onFavoriteGamesClick = { showFavoriteGames.value = true },
                onDownloadsClick = { showDownloadManager.value = true },
                onLuguHelpClick = { showLuguHelp.value = true },
                onAssistantClick = {
                    openAssistant(
                        assistantLanding,
                        assistantMarketCardId,
                        assistantDraftId,
                        assistantConversationId,
                        showAssistant,
                    )
                },
                onReviewCenterClick = { showReviewCenter.value = true },
                reviewAvailable = currentUser.value.canReview(),
                onUserStatsTarget = { target ->
                    when (target) {
                        // The id is read from currentUser when the tap happens, not when this
                        // lambda was built, so it is always the latest user's id. Apps and Posts
                        // pass identical arguments and differ only in initialTab.
                        UserStatsTarget.Apps ->
                            openUserProfile(
                                scope,
                                profileHotPostId,
                                userRelationNav,
                                navOverlayStack,
                                resolvingUserProfile,
                                userProfileNav,
                                userRepository,
                                context,
                                currentUser.value.id,
                                initialTab = UserProfileTab.Apps,
                            )

                        // This is the same call as Apps, except the profile opens on the Posts
                        // tab.
                        UserStatsTarget.Posts ->
                            openUserProfile(
                                scope,
                                profileHotPostId,
                                userRelationNav,
                                navOverlayStack,
                                resolvingUserProfile,
                                userProfileNav,
                                userRepository,
                                context,
                                currentUser.value.id,
                                initialTab = UserProfileTab.Posts,
                            )

                        // Following and Followers skip openUserProfile. They only set
                        // userRelationNav for the current user, with no scope, repository or
                        // resolving flag involved.
                        UserStatsTarget.Following ->
                            userRelationNav.value = UserRelationNav(currentUser.value.id, UserRelationMode.Following)

                        // The mode is the only difference from Following. The id is still the
                        // current user's.
                        UserStatsTarget.Followers ->
                            userRelationNav.value = UserRelationNav(currentUser.value.id, UserRelationMode.Followers)
                    }
                },
                onLogoutClick = onLogoutClick,
                unreadNotificationCount = unreadNotificationCount.intValue,
            )
        }
    }
}
