/*
 * Searches books from offset 0 and keeps at most 12 items; a failed result or missing items gives
 * an empty list.
 */
package com.mz.game.feature.search

import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.repository.CopyMangaRepository

internal suspend fun searchCopyNovelsDeferred(
  repository: CopyMangaRepository,
  query: String,
): List<CopyMangaWorkItem> =
  repository.searchBooks(query, offset = 0)
    .getOrNull()
    ?.items
    .orEmpty()
    .take(12)
