package com.mz.game.feature.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.utils.showErrorToast

/**
 * Adds or removes the shown game from the user's favourites, depending on [isFavorite], and takes
 * the server's answer as the new state. favoriteLoading is raised for the duration of the request.
 */
internal suspend fun toggleFavorite(
    softwareRepository: SoftwareRepository,
    favoriteLoading: MutableState<Boolean>,
    isFavorite: MutableState<Boolean>,
    displayGame: MutableState<SoftwareDisplayItem>,
    context: Context
) {
    favoriteLoading.value = true
    try {
        val wasFavorite = isFavorite.value
        val id = displayGame.value.id
        val result = if (wasFavorite) {
            softwareRepository.removeSoftwareFavorite(id)
        } else {
            softwareRepository.addSoftwareFavorite(id)
        }
        result
            .onSuccess { favorited ->
                isFavorite.value = favorited
                Toast.makeText(context, if (favorited) "已收藏" else "已取消收藏", Toast.LENGTH_SHORT).show()
            }
            .onFailure { showErrorToast(context, it, if (wasFavorite) "取消收藏失败" else "收藏失败") }
    } finally {
        favoriteLoading.value = false
    }
}
