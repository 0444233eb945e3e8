/*
 * Deletes a post through the repository and reports the outcome with a toast.
 */
package com.mz.game.feature.hot

import android.content.Context
import android.widget.Toast
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.utils.showErrorToast

internal suspend fun deletePost(
    repository: HotPostRepository,
    currentPost: HotPostDto,
    context: Context,
    onPostDeleted: () -> Unit,
) {
    // On success the returned message is toasted, then onPostDeleted runs; on failure only an
    // error toast appears.
    repository.deletePost(currentPost.id).fold(onSuccess = {
        Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
        onPostDeleted()
    }) { showErrorToast(context, it, "删除失败") }
}
