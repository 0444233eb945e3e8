/*
 * Fetches book theme categories from the first book API base, with no fallback.
 */
package com.mz.game.data.remote.copymanga

internal suspend fun CopyMangaClient.fetchBookThemes(): List<CopyMangaThemeCategory> =
    fetchThemeCategories("/api/v3/theme/book/count", BOOK_API_BASES.first())
