/*
 * Renders the action bar of a hot post detail screen, with a back button and up to four actions,
 * each shown or hidden by the caller's data or flags. The download action depends on the post
 * having attached files, and the pin toggle is shown only when isAdmin is true. The pin action
 * launches togglePinPost in the caller's coroutine scope and hands it the loading and post state
 * holders. Edit and delete only invoke a callback or raise a flag, so their actual work happens in
 * the caller.
 */
package com.mz.game.feature.hot

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.HotPostRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * currentPost may be null while the post loads; then the download action stays hidden, and the pin
 * action passes null on to togglePinPost.
 */
@Composable
internal fun HotPostDetailTopAppBar(
    onBackClick: () -> Unit,
    currentPost: HotPostDto?,
    onOpenDownloadManager: () -> Unit,
    isAdmin: Boolean,
    scope: CoroutineScope,
    repository: HotPostRepository,
    context: Context,
    loading: MutableState<Boolean>,
    postId: String,
    post: MutableState<HotPostDto?>,
    canEditPost: Boolean,
    onEditClick: () -> Unit,
    canManagePost: Boolean,
    showDeletePostConfirm: MutableState<Boolean>
) {
    TopAppBar(
        title = { },
        navigationIcon = { BackButton(onBackClick) },
        actions = {
            currentPost?.files?.takeIf { it.isNotEmpty() }?.let {
                IconButton(
                    onClick = onOpenDownloadManager,
                    content = {
                        Icon(
                            Icons.Outlined.Download,
                            contentDescription = "下载管理"
                        )
                    }
                )
            }
            if (isAdmin) {
                // The click only starts a coroutine in the supplied scope, so the composable does
                // not wait for the pin request; the currentPost it passes is the value captured at
                // this composition.
                IconButton(
                    onClick = {
                        scope.launch {
                            togglePinPost(
                                repository = repository,
                                currentPost = currentPost,
                                context = context,
                                postId = postId,
                                loading = loading,
                                post = post
                            )
                        }
                    },
                    content = {
                        Icon(
                            Icons.Outlined.VerifiedUser,
                            contentDescription = "置顶/取消置顶"
                        )
                    }
                )
            }
            if (canEditPost) {
                IconButton(
                    onClick = onEditClick,
                    content = { Icon(Icons.Outlined.Edit, contentDescription = "编辑") }
                )
            }
            if (canManagePost) {
                // No deletion happens here: the button only sets showDeletePostConfirm to true,
                // leaving the delete itself to whatever observes that state.
                IconButton(
                    onClick = {
                        showDeletePostConfirm.value = true
                    },
                    content = { Icon(Icons.Outlined.Delete, contentDescription = "删除") }
                )
            }
        }
        ,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            scrolledContainerColor = Color.Unspecified,
            navigationIconContentColor = Color.Unspecified,
            titleContentColor = Color.Unspecified,
            actionIconContentColor = Color.Unspecified
        )
    )
}
