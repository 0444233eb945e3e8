/*
 * Returns theme categories with counts, always requested from the first API_BASES entry.
 */
package com.mz.game.data.remote.copymanga

internal suspend fun fetchComicThemesBody(): List<CopyMangaThemeCategory> {
    val themes = CopyMangaClient.fetchThemeCategories("/api/v3/theme/comic/count", CopyMangaClient.API_BASES.first())
    return themes
}
