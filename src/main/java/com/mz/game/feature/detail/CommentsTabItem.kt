/*
 * Builds the comments tab of the game detail screen by turning detail-screen state into the
 * arguments GameDetailCommentsSection needs. It reads the current game from displayGame and works
 * out from it who may manage comments and who may post them. It also hands the section a rating
 * callback that does not open the dialog itself. Instead it writes pendingRating and sets
 * showRatingDialog, the same state SubmitRatingAction later reads and clears.
 */
package com.mz.game.feature.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem

@Composable
internal fun CommentsTabItem(
    isAdmin: Boolean,
    isLoggedIn: Boolean,
    currentUserId: String?,
    canReview: Boolean,
    softwareRepository: SoftwareRepository,
    context: Context,
    displayGame: MutableState<SoftwareDisplayItem>,
    listState: LazyListState,
    highlightCommentId: String?,
    highlightReplyId: String?,
    navigationHint: String?,
    onUserClick: (String, String) -> Unit,
    pendingRating: MutableIntState,
    showRatingDialog: MutableState<Boolean>
) {
    // Admins can always manage comments; otherwise only a logged-in user whose id equals the
    // game's uploaderId can, so a logged-out user never qualifies even if the ids compare equal.
    // An admin may also post without canReview.
    GameDetailCommentsSection(
        gameId = displayGame.value.id,
        isLoggedIn = isLoggedIn,
        currentUserId = currentUserId,
        canManageComments = isAdmin || (isLoggedIn && displayGame.value.uploaderId == currentUserId),
        canSubmitComments = canReview || isAdmin,
        softwareRepository = softwareRepository,
        onOpenRating = {
            if (!isLoggedIn) {
                // A logged-out user only gets a short toast, and pendingRating and
                // showRatingDialog are left untouched.
                Toast.makeText(context, "请先登录后再评分", Toast.LENGTH_SHORT).show()
            } else {
                // Pre-fill the dialog with the user's existing rating, or 5 if none
                pendingRating.intValue = displayGame.value.userRating ?: 5
                showRatingDialog.value = true
            }
        },
        includeContainer = true,
        displayGame = displayGame.value,
        listState = listState,
        highlightCommentId = highlightCommentId,
        highlightReplyId = highlightReplyId,
        navigationHint = navigationHint,
        onUserClick = onUserClick
    )
}
