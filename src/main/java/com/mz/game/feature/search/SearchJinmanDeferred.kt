/*
 * Fetches page 1 of works sorted by "mv" with the query as keyword and keeps at most 12; failure
 * gives an empty list.
 */
package com.mz.game.feature.search

import com.mz.game.data.remote.dto.ComicWorkDto
import com.mz.game.data.repository.ComicRepository

internal suspend fun searchJinmanDeferred(
  repository: ComicRepository,
  query: String,
): List<ComicWorkDto> =
  repository.fetchWorks(page = 1, sort = "mv", keyword = query)
    .getOrNull()
    ?.items
    .orEmpty()
    .take(12)
