/*
 * Exposes the comic and novel catalog calls of CopyMangaClient as suspend functions that return
 * Result instead of throwing. Each fetch or search method passes its arguments unchanged to the
 * matching client call and runs it through runCatchingNetwork. Callers therefore receive failures
 * as SoftwareException values, while coroutine cancellation still propagates. The class keeps no
 * state of its own, and paging depends only on the offset the caller passes, which defaults to 0.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.copymanga.CopyMangaChapterRead
import com.mz.game.data.remote.copymanga.CopyMangaClient
import com.mz.game.data.remote.copymanga.CopyMangaThemeCategory
import com.mz.game.data.remote.copymanga.CopyMangaWorkDetail
import com.mz.game.data.remote.copymanga.CopyMangaWorksPage
import com.mz.game.data.remote.copymanga.CopyNovelChapterRead
import com.mz.game.data.remote.copymanga.CopyNovelWorkDetail
import com.mz.game.data.remote.copymanga.fetchBookChapterText
import com.mz.game.data.remote.copymanga.fetchBookDetail
import com.mz.game.data.remote.copymanga.fetchBookThemes
import com.mz.game.data.remote.copymanga.fetchComicChapterImages
import java.io.IOException
import java.util.concurrent.CancellationException

class CopyMangaRepository {

    /** 是否走拷贝漫画的 App 接口域名（下载需要接口返回的章节与图片地址）。 */
    fun isUsingApiHost(): Boolean = CopyMangaClient.API_BASES.isNotEmpty()

    suspend fun fetchComicThemes(): Result<List<CopyMangaThemeCategory>> =
        runCatchingNetwork { CopyMangaClient.fetchComicThemes() }

    suspend fun fetchBookThemes(): Result<List<CopyMangaThemeCategory>> =
        runCatchingNetwork { CopyMangaClient.fetchBookThemes() }

    /**
     * The keyword is not trimmed or checked here, so an empty keyword goes to the client as it is.
     */
    suspend fun searchComics(keyword: String, offset: Int = 0): Result<CopyMangaWorksPage> =
        runCatchingNetwork { CopyMangaClient.searchComics(keyword, offset) }

    suspend fun fetchNewestComics(offset: Int = 0): Result<CopyMangaWorksPage> =
        runCatchingNetwork { CopyMangaClient.fetchNewestComics(offset) }

    suspend fun fetchComicsByTheme(themePathWord: String, offset: Int = 0): Result<CopyMangaWorksPage> =
        runCatchingNetwork { CopyMangaClient.fetchComicsByTheme(themePathWord, offset) }

    suspend fun fetchComicDetail(pathWord: String): Result<CopyMangaWorkDetail> =
        runCatchingNetwork { CopyMangaClient.fetchComicDetail(pathWord) }

    /**
     * Needs both the work's pathWord and a chapter UUID; nothing here checks that the chapter
     * belongs to that work.
     */
    suspend fun fetchComicChapterImages(pathWord: String, chapterUuid: String): Result<CopyMangaChapterRead> =
        runCatchingNetwork { CopyMangaClient.fetchComicChapterImages(pathWord, chapterUuid) }

    suspend fun fetchBooks(offset: Int = 0): Result<CopyMangaWorksPage> =
        runCatchingNetwork { CopyMangaClient.fetchBooks(offset) }

    suspend fun fetchBooksByTheme(themePathWord: String, offset: Int = 0): Result<CopyMangaWorksPage> =
        runCatchingNetwork { CopyMangaClient.fetchBooksByTheme(themePathWord, offset) }

    suspend fun searchBooks(keyword: String, offset: Int = 0): Result<CopyMangaWorksPage> =
        runCatchingNetwork { CopyMangaClient.searchBooks(keyword, offset) }

    suspend fun fetchBookDetail(pathWord: String): Result<CopyNovelWorkDetail> =
        runCatchingNetwork { CopyMangaClient.fetchBookDetail(pathWord) }

    suspend fun fetchBookChapterText(pathWord: String, chapterUuid: String): Result<CopyNovelChapterRead> =
        runCatchingNetwork { CopyMangaClient.fetchBookChapterText(pathWord, chapterUuid) }

    /**
     * Wraps [block] in a [Result]; cancellation is rethrown, I/O failures map to a
     * generic network message and other failures keep their own message.
     */
    private inline fun <T> runCatchingNetwork(block: () -> T): Result<T> =
        try {
            // Because the function is inline, block runs inside the calling suspend function, so
            // its suspension points and exceptions surface directly in this try.
            Result.success(block())
        } catch (e: CancellationException) {
            // This catch must stay ahead of the Exception catch: on the JVM, coroutine
            // cancellation uses this type, and turning it into a failure Result would stop
            // cancellation from reaching the caller.
            throw e
        } catch (e: IOException) {
            // The IOException and its message are dropped, so only this fixed text reaches the
            // caller.
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            // A null message, as from a bare RuntimeException(), falls back to the generic text;
            // Throwables that are not Exceptions are not caught.
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
}
