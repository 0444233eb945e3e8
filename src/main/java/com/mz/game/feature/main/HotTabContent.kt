package com.mz.game.feature.main

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.UserRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import kotlinx.coroutines.CoroutineScope

/** 热点 Tab 内容区。 */
internal class HotTabContent(
    private val tabSidePadding: PaddingValues,
    private val scope: CoroutineScope,
    private val userRepository: UserRepository,
    private val context: Context,
    private val showMyHotPosts: MutableState<Boolean>,
    private val hotDiscussionGame: MutableState<SoftwareDisplayItem?>,
    private val currentUser: MutableState<UserEntity>,
    private val hotRefreshTick: MutableIntState,
    private val selectedHotPostId: MutableState<String?>,
    private val showHotEditor: MutableState<Boolean>,
    private val profileHotPostId: MutableState<String?>,
    private val userRelationNav: MutableState<UserRelationNav?>,
    private val navOverlayStack: MutableState<List<String>>,
    private val resolvingUserProfile: MutableState<Boolean>,
    private val userProfileNav: MutableState<UserProfileNav?>,
    private val pendingGameDetailNav: MutableState<PendingGameDetailNav?>,
    private val pendingSoftwareDetailId: MutableState<String?>,
) {
    /**
     * Reading these states during composition means a change to showMyHotPosts, hotDiscussionGame,
     * currentUser or hotRefreshTick recomposes this tab and calls HotTabScreen again with the new
     * arguments.
     */
    @Composable
    fun Content() {
        Box(modifier = Modifier.fillMaxSize().padding(tabSidePadding)) {
            // The two filters never both carry a value. In "my posts" mode only the author id is
            // set; otherwise only the chosen game's id is set, and that is null when no game is
            // chosen, so both filters can be null.
            val discussionSoftwareId =
                if (!showMyHotPosts.value) hotDiscussionGame.value?.id else null
            val discussionAuthorId1 =
                if (showMyHotPosts.value) currentUser.value.id else null
            // Bumping hotRefreshTick passes a new refreshTick even when neither filter changed.
            // The callbacks only write shared state or hand off to the open helpers.
            com.mz.game.feature.hot.HotTabScreen(
                softwareId = discussionSoftwareId,
                authorUserId = discussionAuthorId1,
                refreshTick = hotRefreshTick.intValue,
                onPostClick = { selectedHotPostId.value = it },
                onCreateClick = { showHotEditor.value = true },
                onUserClick = { userId, displayName ->
                    openUserProfile(
                        scope = scope,
                        profileHotPostId = profileHotPostId,
                        userRelationNav = userRelationNav,
                        navOverlayStack = navOverlayStack,
                        resolvingUserProfile = resolvingUserProfile,
                        userProfileNav = userProfileNav,
                        userRepository = userRepository,
                        context = context,
                        authorId = userId,
                        authorDisplayName = displayName,
                    )
                },
                onSoftwareClick = { softwareId ->
                    openSoftwareDetail(
                        navOverlayStack = navOverlayStack,
                        pendingGameDetailNav = pendingGameDetailNav,
                        pendingSoftwareDetailId = pendingSoftwareDetailId,
                        softwareId = softwareId,
                    )
                },
            )
        }
    }
}
