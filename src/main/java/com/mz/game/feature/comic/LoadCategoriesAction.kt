/*
 * Suspending action that hands category loading to the shared state, passing the repository along.
 */
package com.mz.game.feature.comic

import com.mz.game.data.repository.ComicRepository

/** 通过仓库加载分类列表。 */
internal class LoadCategoriesAction(
    private val state: ComicHubState,
    private val repository: ComicRepository
) {
    suspend operator fun invoke() {
        state.loadCategories(repository)
    }
}
