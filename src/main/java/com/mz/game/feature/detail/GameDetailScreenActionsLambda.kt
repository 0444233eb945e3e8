/*
 * Builds the action buttons of the game detail top bar: edit (only when canEdit is true), favorite
 * and download manager. Favorite taps go through onFavoriteClick, which checks login and any
 * in-flight request before it launches toggleFavorite in the given scope. favoriteLoading and
 * isFavorite are MutableState holders shared with toggleFavorite. While loading is true the button
 * is disabled, and isFavorite picks the filled or outlined heart.
 */
package com.mz.game.feature.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the screen state that Actions needs, so a caller can reach the RowScope extension through
 * with(instance).
 */
internal class GameDetailScreenActionsLambda(
    private val canEdit: Boolean,
    private val onEditClick: ((String) -> Unit)?,
    private val game: SoftwareDisplayItem,
    private val isLoggedIn: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val softwareRepository: SoftwareRepository,
    private val displayGame: MutableState<SoftwareDisplayItem>,
    private val onOpenDownloadManager: () -> Unit,
    private val favoriteLoading: MutableState<Boolean>,
    private val isFavorite: MutableState<Boolean>
) {
    /**
     * Because it is an extension on RowScope, it can only be called inside a row slot such as a
     * top bar's actions.
     */
    @Composable
    fun RowScope.Actions() {
        if (canEdit) {
            // The remembered lambda is rebuilt only when onEditClick or game changes, and it
            // passes game.id, not displayGame.value.id. A null onEditClick makes the tap do
            // nothing.
            IconButton(
                onClick = remember(onEditClick, game) { { onEditClick?.invoke(game.id) } }
            ) { Icon(Icons.Default.Edit, contentDescription = "编辑") }
        }
        // favoriteLoading and isFavorite are passed as state holders, so the remembered lambda
        // reads their values at click time, not when it is created.
        IconButton(
            onClick = remember(
                isLoggedIn,
                context,
                scope,
                softwareRepository,
                displayGame
            ) {
                {
                    onFavoriteClick(
                        isLoggedIn = isLoggedIn,
                        context = context,
                        scope = scope,
                        favoriteLoading = favoriteLoading,
                        softwareRepository = softwareRepository,
                        isFavorite = isFavorite,
                        displayGame = displayGame
                    )
                }
            },
            enabled = !favoriteLoading.value
        ) {
            // Each change to isFavorite.value recomposes this icon, e.g. true shows Favorite and
            // false shows FavoriteBorder.
            Icon(
                imageVector = if (isFavorite.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = "收藏"
            )
        }
        IconButton(onClick = onOpenDownloadManager) {
            Icon(Icons.Default.Download, contentDescription = "下载管理")
        }
    }
}

/**
 * The checks run in order: a logged-out user only gets a toast, and nothing is launched.
 */
private fun onFavoriteClick(
    isLoggedIn: Boolean,
    context: Context,
    scope: CoroutineScope,
    favoriteLoading: MutableState<Boolean>,
    softwareRepository: SoftwareRepository,
    isFavorite: MutableState<Boolean>,
    displayGame: MutableState<SoftwareDisplayItem>
) {
    if (!isLoggedIn) {
        Toast.makeText(context, "请先登录后再收藏", Toast.LENGTH_SHORT).show()
        return
    }
    // This covers taps that arrive before recomposition has applied enabled = false, so two
    // toggles cannot start together.
    if (favoriteLoading.value) return
    // launch returns at once; toggleFavorite runs in the given scope and is cancelled with it.
    scope.launch {
        toggleFavorite(
            softwareRepository = softwareRepository,
            favoriteLoading = favoriteLoading,
            isFavorite = isFavorite,
            displayGame = displayGame,
            context = context
        )
    }
}
