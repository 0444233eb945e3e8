/*
 * Fetches page 1 of posts for the query with limit 12; a failed result or missing items gives an
 * empty list.
 */
package com.mz.game.feature.search

import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.HotPostRepository

internal suspend fun searchHotPostsDeferred(
  repository: HotPostRepository,
  query: String,
): List<HotPostDto> =
  repository.fetchPosts(query = query, page = 1, limit = 12).getOrNull()?.items ?: emptyList()
