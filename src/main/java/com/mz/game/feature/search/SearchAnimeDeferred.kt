/*
 * Runs a first-page anime search and returns at most 12 items; a failed result or missing items
 * gives an empty list.
 */
package com.mz.game.feature.search

import android.content.Context
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.repository.DongmanRepository

internal suspend fun searchAnimeDeferred(
  repository: DongmanRepository,
  context: Context,
  query: String,
): List<DongmanVideoItem> =
  repository.search(context, query, page = 1, limit = 12)
    .getOrNull()
    ?.items
    .orEmpty()
    .take(12)
