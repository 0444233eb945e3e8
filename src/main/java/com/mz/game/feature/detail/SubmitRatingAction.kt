/*
 * Submits pendingRating for the current game through the repository. On success it merges the
 * returned rating state into displayGame, reports the new value through onGameUpdated, closes the
 * dialog and shows a toast.
 */
package com.mz.game.feature.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.utils.showErrorToast

internal suspend fun SubmitRatingAction(
    softwareRepository: SoftwareRepository,
    ratingSubmitting: MutableState<Boolean>,
    displayGame: MutableState<SoftwareDisplayItem>,
    pendingRating: MutableIntState,
    onGameUpdated: (SoftwareDisplayItem) -> Unit,
    context: Context,
    showRatingDialog: MutableState<Boolean>
) {
    // The finally block resets this flag whether the request succeeds, fails or throws, so it
    // never stays stuck at true.
    ratingSubmitting.value = true
    try {
        // On failure only an error toast is shown, so the dialog stays open with pendingRating
        // unchanged and the user can retry.
        softwareRepository.submitSoftwareRating(displayGame.value.id, pendingRating.intValue)
            .onSuccess { ratingState ->
                displayGame.value = displayGame.value.withRatingState(ratingState)
                // The callback receives the value read back from displayGame after the merge, not
                // the pre-submit item.
                onGameUpdated(displayGame.value)
                showRatingDialog.value = false
                Toast.makeText(context, "评分已保存", Toast.LENGTH_SHORT).show()
            }
            .onFailure { error ->
                showErrorToast(context, error, "评分失败")
            }
    } finally {
        ratingSubmitting.value = false
    }
}
