/*
 * Layers full-screen social screens over the main content, showing each one only while its
 * navigation argument is non-null. The caller owns that state and clears it through the back and
 * clear callbacks, so closing a screen means nulling its argument. Child screens report profile
 * opens with fewer arguments, and these are widened to the caller's three-argument opener with
 * UserProfileTab.Apps. Software opens get a default PendingGameDetailNav().
 */
package com.mz.game.feature.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mz.game.data.local.canReview
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.feature.hot.HotPostDetailScreen
import com.mz.game.feature.profile.UserProfileScreen
import com.mz.game.feature.profile.UserProfileTab
import com.mz.game.feature.profile.UserRelationListScreen

/** 在 Box 中叠放独立打开的热点详情。 */
@Composable
fun SocialNavigationOverlays(
    postId: String?,
    authorId: String?,
    currentUser: UserEntity,
    onStandaloneHotPostBack: () -> Unit,
    onOpenUserProfile: (String, String, UserProfileTab) -> Unit,
    onOpenSoftwareDetail: (String, PendingGameDetailNav) -> Unit,
    onHotPostClick: (String) -> Unit = {},
    onClose: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The Box fills the whole area so the detail screen covers what lies beneath it. When postId
    // is null, the Box has no children.
    Box(modifier.fillMaxSize()) {
        // Back and delete both call onStandaloneHotPostBack, so deleting the post also closes this
        // overlay. Edit calls onHotPostClick with the same id, and the download manager action
        // calls onClose. authorId is passed through here but not in the profile stack's detail
        // screen.
        postId?.let { id ->
            HotPostDetailScreen(
                postId = id,
                onBack = onStandaloneHotPostBack,
                modifier = Modifier.fillMaxSize(),
                currentUserId = currentUser.id,
                isAdmin = currentUser.isAdmin,
                canReview = currentUser.canReview(),
                isMember = currentUser.isMember,
                authorId = authorId,
                onDeletedHotPost = onStandaloneHotPostBack,
                onEditHotPost = { onHotPostClick(id) },
                onCenterDownloadManager = onClose,
                onOpenUserProfile = { uid, uname ->
                    onOpenUserProfile(uid, uname, UserProfileTab.Apps)
                },
                onOpenSoftwareDetail = { softwareId ->
                    onOpenSoftwareDetail(softwareId, PendingGameDetailNav())
                },
            )
        }
    }
}

/** 用户主页 / 关系列表 / 热点详情按顺序叠放在 Box 中。 */
@Composable
fun UserProfileStackOverlays(
    userProfileNav: UserProfileNav?,
    userRelationNav: UserRelationNav?,
    postId: String?,
    currentUser: UserEntity,
    onClearProfileHotPost: () -> Unit,
    onClearUserProfile: () -> Unit,
    onClearUserRelation: () -> Unit,
    onOpenUserProfile: (String, String, UserProfileTab) -> Unit,
    onOpenSoftwareDetail: (String, PendingGameDetailNav) -> Unit,
    onProfilePostClick: (String) -> Unit,
    onProfileFollowingClick: (String) -> Unit,
    onProfileFollowersClick: (String) -> Unit,
    onEditHotPost: (String) -> Unit,
    onOpenDownloadManager: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Box draws its children in declaration order with later ones on top. The stacking is profile
    // at the bottom, then the relation list, then the hot post detail. So a post opened from a
    // profile covers both of the others until it is cleared.
    Box(modifier.fillMaxSize()) {
        // Post clicks and following or follower clicks pass only ids to the caller. The caller is
        // expected to set postId or userRelationNav, which then appear above this screen.
        userProfileNav?.let { nav ->
            UserProfileScreen(
                userId = nav.userId,
                currentUserId = currentUser.id,
                currentUserIsLoggedIn = currentUser.isLoggedIn,
                initialTab = nav.initialTab,
                onBack = onClearUserProfile,
                onOpenSoftwareDetail = { sid ->
                    onOpenSoftwareDetail(sid, PendingGameDetailNav())
                },
                onOpenHotPostDetail = onProfilePostClick,
                onOpenUserProfile = { u, n ->
                    onOpenUserProfile(u, n, UserProfileTab.Apps)
                },
                onOpenFollowingList = onProfileFollowingClick,
                onOpenFollowersList = onProfileFollowersClick,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The relation list reports only a user id, so the profile opener receives an empty string
        // for the name.
        userRelationNav?.let { rel ->
            UserRelationListScreen(
                userId = rel.userId,
                mode = rel.mode,
                onBack = onClearUserRelation,
                onOpenUserProfile = { uid ->
                    onOpenUserProfile(uid, "", UserProfileTab.Apps)
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // This is the topmost layer. Back and delete both clear it through onClearProfileHotPost,
        // which reveals whichever profile or relation screen is still set underneath.
        postId?.let { id ->
            HotPostDetailScreen(
                postId = id,
                onBack = onClearProfileHotPost,
                modifier = Modifier.fillMaxSize(),
                currentUserId = currentUser.id,
                isAdmin = currentUser.isAdmin,
                canReview = currentUser.canReview(),
                isMember = currentUser.isMember,
                onDeletedHotPost = onClearProfileHotPost,
                onEditHotPost = { onEditHotPost(id) },
                onCenterDownloadManager = onOpenDownloadManager,
                onOpenUserProfile = { uid, uname ->
                    onOpenUserProfile(uid, uname, UserProfileTab.Apps)
                },
                onOpenSoftwareDetail = { softwareId ->
                    onOpenSoftwareDetail(softwareId, PendingGameDetailNav())
                },
            )
        }
    }
}
