/*
 * Draws one row of the favorites list as a FavoriteGameCard. The class itself is the composable
 * item function and picks its entry by index. The click and unfavorite callbacks are objects kept
 * with remember, built from the item and the shared state holders. The card gets isRemoving true
 * while the shared removing id equals this item's id.
 */
package com.mz.game.feature.favorite

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem

import kotlinx.coroutines.CoroutineScope

/**
 * 每个收藏项渲染为一张 [FavoriteGameCard]。
 * 点击卡片回调 onItemClick；取消收藏时执行移除回调。
 */
class FavoriteGamesItemContent(
    private val items: List<Any>,
    private val onItemClick: (SoftwareDisplayItem) -> Unit,
    private val scope: CoroutineScope,
    private val softwareRepository: SoftwareRepository,
    private val favoritesDelegate: MutableState<List<SoftwareDisplayItem>>,
    private val totalDelegate: MutableIntState,
    private val context: Context,
    private val removingIdDelegate: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry must be a SoftwareDisplayItem, or the cast throws ClassCastException; an
        // index outside items also throws.
        val item = items[index] as SoftwareDisplayItem
        // Reading through the delegate makes this row recompose whenever removingIdDelegate
        // changes.
        val removingIdValue by removingIdDelegate
        FavoriteGameCard(
            item = item,
            isRemoving = removingIdValue == item.id,
            onCardClick = remember(onItemClick, item) {
                FavoriteGamesItemOnClick(onItemClick, item)
            },
            onUnfavorite = remember(
                this.scope,
                item,
                softwareRepository,
                favoritesDelegate,
                totalDelegate,
                context,
            ) {
                // this.scope is the CoroutineScope property, not the LazyItemScope parameter. The
                // callback is rebuilt only when one of the listed keys changes.
                FavoriteGamesItemRemove(
                    scope = this.scope,
                    item = item,
                    softwareRepository = softwareRepository,
                    removingIdDelegate = removingIdDelegate,
                    context = context,
                    favoritesDelegate = favoritesDelegate,
                    totalDelegate = totalDelegate,
                )
            }
        )
    }
}
