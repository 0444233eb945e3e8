/*
 * Draws the centered top bar of the game detail screen with a fixed title, a back arrow wired to
 * onBackClick, and the actions row. Apart from onBackClick, it takes the same parameters as
 * GameDetailScreenActionsLambda and passes them on unchanged. Each time the actions slot composes,
 * a new GameDetailScreenActionsLambda is built and its Actions is called inside the bar's
 * RowScope.
 */
package com.mz.game.feature.detail

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import kotlinx.coroutines.CoroutineScope

internal class GameDetailScreenAppBarLambda(
    private val onBackClick: () -> Unit,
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
     * As an operator invoke, a holder of this instance can call it like a composable function,
     * e.g. appBar().
     */
    @Composable
    operator fun invoke() {
        // The actions slot is a RowScope lambda, so with(...) puts both the actions object and
        // RowScope in scope, which the Actions extension needs.
        CenterAlignedTopAppBar(
            title = { Text("游戏详情") },
            navigationIcon = {
                IconButton(onClick = onBackClick) {
                    // The contentDescription gives the icon-only back button a label for
                    // accessibility services.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回"
                    )
                }
            },
            actions = {
                with(
                    GameDetailScreenActionsLambda(
                        canEdit = canEdit,
                        onEditClick = onEditClick,
                        game = game,
                        isLoggedIn = isLoggedIn,
                        context = context,
                        scope = scope,
                        softwareRepository = softwareRepository,
                        displayGame = displayGame,
                        onOpenDownloadManager = onOpenDownloadManager,
                        favoriteLoading = favoriteLoading,
                        isFavorite = isFavorite
                    )
                ) { Actions() }
            }
        )
    }
}
