/*
 * Builds the info lazy item by handing the current game from displayGameState and both callbacks
 * to GameDetailInfoContent.
 */
package com.mz.game.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mz.game.domain.model.SoftwareDisplayItem

/**
 * Info lazy item that passes the current game and both click callbacks through
 * unchanged.
 */
internal class GameDetailInfoItem(
    private val onUserClick: (String, String) -> Unit,
    private val onTagClick: (String) -> Unit,
    private val displayGameState: MutableState<SoftwareDisplayItem>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Reading displayGameState.value here subscribes this item to the state, so a new game
        // value recomposes the info content. itemScope is unused.
        GameDetailInfoContent(
            displayGame = displayGameState.value,
            onUserClick = onUserClick,
            onTagClick = onTagClick
        )
    }
}
