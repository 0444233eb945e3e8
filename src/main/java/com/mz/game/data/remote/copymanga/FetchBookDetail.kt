/*
 * Tries each book API base in order, returns the first detail that loads, and rethrows the last
 * failure if all fail.
 */
package com.mz.game.data.remote.copymanga

internal suspend fun CopyMangaClient.fetchBookDetail(pathWord: String): CopyNovelWorkDetail {
    var lastError: Exception? = null
    BOOK_API_BASES.forEach { apiBase ->
        try {
            return loadBookDetail(pathWord, apiBase)
        } catch (e: Exception) {
            lastError = e
        }
    }
    throw lastError ?: IllegalStateException("无法加载小说详情")
}
