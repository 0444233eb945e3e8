/*
 * Suspending helper that hands the work detail and the favorite flag, read at call time, to
 * toggleComicFavorite.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.runtime.State
import com.mz.game.data.remote.copymanga.CopyMangaWorkDetail
import com.mz.game.data.repository.CopyMangaFavoriteRepository

internal suspend fun toggleFavorite(
    favoriteRepository: CopyMangaFavoriteRepository,
    detail: CopyMangaWorkDetail,
    isFavoriteState: State<Boolean>,
) {
    favoriteRepository.toggleComicFavorite(detail, isFavoriteState.value)
}
