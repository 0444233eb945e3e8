/*
 * Shows the detail screen for whatever game the shared selectedGame state holds, and turns the
 * shell's state holders and callbacks into the screen's event handlers. Going back closes the
 * detail and bumps the favorites refresh key, an edit writes the submission id, an update replaces
 * the selected game, and the download action sets the manager flag to true. Each handler is
 * wrapped in remember so the screen gets the same lambda instances across recompositions.
 */
package com.mz.game.feature.main

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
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

/** 主框架中的游戏详情层，仅在存在选中游戏时显示 */
@Composable
internal fun AnimatedVisibilityScope.MainShellGameDetailContent(
    softwareRepository: SoftwareRepository,
    userRepository: UserRepository,
    coroutineScope: CoroutineScope,
    installContext: Context,
    currentUser: UserEntity,
    selectedGame: MutableState<SoftwareDisplayItem?>,
    editSubmissionId: MutableState<String?>,
    showDownloadManager: MutableState<Boolean>,
    favoriteGamesRefreshKey: MutableIntState,
    closeGameDetail: () -> Unit,
    openUserProfile: (CoroutineScope, UserRepository, Context, String, String) -> Unit,
    openHotDiscussion: (SoftwareDisplayItem) -> Unit,
    onGameTagClick: (String) -> Unit,
) {
    // Reading the state here makes this composable recompose whenever the selection changes.
    val item = selectedGame.value
      // A null selection renders nothing at all.
      if (item != null) {
        // The key-less remembered lambdas capture the MutableState holders themselves and read or
        // write their value only when invoked, so they still act on current state.
        GameDetailScreen(
            game = item,
             onBack = remember {
                 {
                     // The detail is closed before the key is bumped. Each back press raises the
                     // key by one, for example from 3 to 4.
                     closeGameDetail()
                     // 关闭详情后刷新收藏列表
                     favoriteGamesRefreshKey.intValue += 1
                 }
             },
             currentUserId = currentUser.id,
             isAdmin = currentUser.isAdmin,
             canReview = currentUser.canReview(),
             isMember = currentUser.isMember,
            onEditSubmissionChange = remember { { subId: String -> editSubmissionId.value = subId } },
             onGameUpdated = remember { { updated: SoftwareDisplayItem -> selectedGame.value = updated } },
              onOpenUserProfile = remember(coroutineScope, userRepository, installContext) {
                 { uid: String, uname: String ->
                     openUserProfile(coroutineScope, userRepository, installContext, uid, uname)
                }},
             onShowDownloadManager = remember { { showDownloadManager.value = true } },
             onOpenHotDiscussion = remember(item) {
                 {
                     // Keying remember on item rebuilds this lambda when another game is shown.
                     // Without the key, it would keep opening the first game it captured.
                     openHotDiscussion(item)
                }},
         onGameTagClick = remember {
             { tag: String ->
                 onGameTagClick(tag)
             }
        },
         modifier = Modifier.fillMaxSize(),
         searchRepository = softwareRepository,
        )
    }
}
