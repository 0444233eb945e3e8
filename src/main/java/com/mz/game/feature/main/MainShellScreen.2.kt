package com.mz.game.feature.main

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.remote.dto.UserNotificationDto
import com.mz.game.data.repository.UserRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.detail.GameDetailTab
import com.mz.game.feature.download.DownloadManagerScreen
import com.mz.game.feature.profile.UserRelationMode
import kotlinx.coroutines.CoroutineScope

/**
 * Hosts the user profile and relation overlays and routes their callbacks back into the shell's
 * shared state.
 */
@Composable
private fun MainShellScreen_ProfileStackOverlays(
    shellUnlocked: Boolean,
    scope: CoroutineScope,
    userRepository: UserRepository,
    appContext: android.content.Context,
    profileNav: MutableState<UserProfileNav?>,
    relationNav: MutableState<UserRelationNav?>,
    profileOpenedFromUserId: MutableState<String?>,
    currentUser: MutableState<UserEntity?>,
    navOverlayStack: MutableState<List<String>>,
    allowUserProfileBack: MutableState<Boolean>,
    pendingGameDetailNav: MutableState<PendingGameDetailNav?>,
    selectedSoftwareId: MutableState<String?>,
    selectedCommentForReply: MutableState<String?>,
    showDownloadManager: MutableState<Boolean>,
    stackOverlayZIndex: Float,
) {
    // While the shell is locked nothing is composed, so none of these overlays or their callbacks
    // exist.
    if (!shellUnlocked) return
    // Closing a profile clears its return context, the profile and any relation list together,
    // then drops the "profile" overlay entry.
    UserProfileStackOverlays(
        profileNav = profileNav.value,
        relationNav = relationNav.value,
        profileOpenedFromUserId = profileOpenedFromUserId.value,
        currentUser = currentUser.value,
        onDismissRelation = { relationNav.value = null },
        onClearProfileReturnContext = { profileOpenedFromUserId.value = null },
        onCloseUserProfile = {
            profileOpenedFromUserId.value = null
            profileNav.value = null
            relationNav.value = null
            MainShellScreen_dropNavOverlay(navOverlayStack, "profile")
        },
        onOpenUserProfile = { uid, user, initialTab ->
            MainShellScreen_openUserProfile(
                scope = scope,
                profileOpenedFromUserId = profileOpenedFromUserId,
                relationNav = relationNav,
                navOverlayStack = navOverlayStack,
                allowUserProfileBack = allowUserProfileBack,
                profileNav = profileNav,
                userRepository = userRepository,
                appContext = appContext,
                targetUserId = uid,
                initialUser = user,
                initialTab = initialTab,
            )
        },
        onOpenSoftware = { itemId, nav ->
            MainShellScreen_openSoftwareDetail(
                navOverlayStack = navOverlayStack,
                pendingGameDetailNav = pendingGameDetailNav,
                selectedSoftwareId = selectedSoftwareId,
                softwareId = itemId,
                nav = nav,
            )
        },
        onProfileReturnContextChange = { profileOpenedFromUserId.value = it },
        onProfileOpenFollowing = { relationNav.value = UserRelationNav(it, UserRelationMode.Following) },
        onProfileOpenFollowers = { relationNav.value = UserRelationNav(it, UserRelationMode.Followers) },
        onProfileReplyComment = { selectedCommentForReply.value = it },
        onOpenPublishHome = { showDownloadManager.value = true },
        modifier = Modifier
            .fillMaxSize()
            .zIndex(stackOverlayZIndex),
    )
}

/**
 * Full-screen spinner shown while a profile target is being resolved.
 */
@Composable
private fun MainShellScreen_ProfileResolveLoadingOverlay(
    profileResolveLoading: MutableState<Boolean>,
    stackOverlayZIndex: Float,
) {
    if (profileResolveLoading.value) {
        // Shares the stack overlay z-index and fills the screen, so it covers the content beneath
        // while loading.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(stackOverlayZIndex),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }
}

/**
 * The download manager is drawn on top only while its flag is set; back clears the flag.
 */
@Composable
private fun MainShellScreen_DownloadManagerOverlay(
    showDownloadManager: MutableState<Boolean>,
    stackOverlayZIndex: Float = 8f,
) {
    if (showDownloadManager.value) {
        DownloadManagerScreen(
            onBack = { showDownloadManager.value = false },
            modifier = Modifier
                .fillMaxSize()
                .zIndex(stackOverlayZIndex),
        )
    }
}

// Routes a tapped notification to the related hot post or game detail, or shows its text as a toast.
private fun MainShellScreen_handleNotificationClick(
    context: android.content.Context,
    selectedGame: MutableState<SoftwareDisplayItem?>,
    pendingGameDetailNav: MutableState<PendingGameDetailNav?>,
    navOverlayStack: MutableState<List<String>>,
    profileNav: MutableState<UserProfileNav?>,
    relationNav: MutableState<UserRelationNav?>,
    profileOpenedFromUserId: MutableState<String?>,
    selectedCommentForReply: MutableState<String?>,
    replyTargetPostId: MutableState<String?>,
    selectedSoftwareId: MutableState<String?>,
    dto: UserNotificationDto,
) {
    // Any type not listed below falls through to a long toast of the body, or the title when the
    // body is blank.
    when (dto.type) {
        "comment_approved" -> {
            // A post id takes priority, so an approval carrying both a post id and a software id
            // opens the post, not the game.
            val pid = dto.postId?.takeIf { it.isNotBlank() }
            when {
                pid != null -> {
                    // Game detail and the whole profile chain are cleared, including the return
                    // context and the "profile" overlay entry, before the post target is set.
                    MainShellScreen_closeGameDetail(
                        selectedGame = selectedGame,
                        pendingGameDetailNav = pendingGameDetailNav,
                        navOverlayStack = navOverlayStack,
                    )
                    profileNav.value = null
                    relationNav.value = null
                    profileOpenedFromUserId.value = null
                    MainShellScreen_dropNavOverlay(navOverlayStack, "profile")
                    // A blank comment id becomes null, so the post opens with no comment selected
                    // for reply.
                    selectedCommentForReply.value = dto.commentId?.takeIf { it.isNotBlank() }
                    replyTargetPostId.value = pid
                }
                !dto.softwareId.isNullOrBlank() -> {
                    // The branch condition already rules out null and blank, so orEmpty never
                    // yields an empty id here.
                    val sid = dto.softwareId.orEmpty()
                    val tab = GameDetailTab.Comments
                    // Scroll to the parent comment when there is one, else to the comment itself.
                    // With parentCommentId "p1" and commentId "c9" the list scrolls to p1 and
                    // highlights c9; with no parent it scrolls to c9 and highlights nothing.
                    val parentScroll =
                        dto.parentCommentId?.takeIf { it.isNotBlank() } ?: dto.commentId
                    // A reply is highlighted only when it differs from its parent comment.
                    val replyHighlight =
                        dto.parentCommentId?.takeIf { it.isNotBlank() && it != dto.commentId?.trim() }
                            ?.let { dto.commentId?.takeIf { c -> c.isNotBlank() } }
                    MainShellScreen_openSoftwareDetail(
                        navOverlayStack = navOverlayStack,
                        pendingGameDetailNav = pendingGameDetailNav,
                        selectedSoftwareId = selectedSoftwareId,
                        softwareId = sid,
                        nav = PendingGameDetailNav(
                            initialTab = tab,
                            highlightCommentId = parentScroll,
                            highlightReplyId = replyHighlight,
                            navigationHint = dto.body,
                        ),
                    )
                }
                else ->
                    Toast.makeText(context, "无法定位到对应内容", Toast.LENGTH_SHORT).show()
            }
        }

        "comment_reply", "comment_like", "software_approved" -> {
            // Without a software id there is nothing to open, so only a short toast is shown.
            val sid = dto.softwareId?.takeIf { it.isNotBlank() }
            if (sid == null) {
                Toast.makeText(context, "无法定位到对应游戏", Toast.LENGTH_SHORT).show()
            } else {
                val tab =
                    if (dto.type == "software_approved") {
                        GameDetailTab.Info
                    } else {
                        GameDetailTab.Comments
                    }
                // Same rule as the approved-comment branch: parent id if not blank, otherwise the
                // comment id.
                val parentScroll =
                    dto.parentCommentId?.takeIf { it.isNotBlank() } ?: dto.commentId
                // A reply is highlighted only when it differs from its parent comment.
                val replyHighlight =
                    dto.parentCommentId?.takeIf { it.isNotBlank() && it != dto.commentId?.trim() }
                        ?.let { dto.commentId?.takeIf { c -> c.isNotBlank() } }
                MainShellScreen_openSoftwareDetail(
                    navOverlayStack = navOverlayStack,
                    pendingGameDetailNav = pendingGameDetailNav,
                    selectedSoftwareId = selectedSoftwareId,
                    softwareId = sid,
                    nav = PendingGameDetailNav(
                        initialTab = tab,
                        highlightCommentId = parentScroll,
                        highlightReplyId = replyHighlight,
                        navigationHint = dto.body,
                    ),
                )
            }
        }

        "hot_post_approved", "hot_post_reply", "hot_post_like" -> {
            // Without a post id there is nothing to open, so only a short toast is shown.
            val pid = dto.postId?.takeIf { it.isNotBlank() }
            if (pid == null) {
                Toast.makeText(context, "无法定位到对应帖子", Toast.LENGTH_SHORT).show()
            } else {
                MainShellScreen_closeGameDetail(
                    selectedGame = selectedGame,
                    pendingGameDetailNav = pendingGameDetailNav,
                    navOverlayStack = navOverlayStack,
                )
                profileNav.value = null
                relationNav.value = null
                profileOpenedFromUserId.value = null
                MainShellScreen_dropNavOverlay(navOverlayStack, "profile")
                // Hot post notifications target the reply by replyId; comment notifications use
                // commentId instead.
                selectedCommentForReply.value = dto.replyId?.takeIf { it.isNotBlank() }
                replyTargetPostId.value = pid
            }
        }

        else ->
            Toast.makeText(
                context,
                dto.body?.takeIf { it.isNotBlank() } ?: dto.title,
                Toast.LENGTH_LONG,
            ).show()
    }
}
