/*
 * Wraps the comic proxy API for one fixed hub. Each fetch calls the Retrofit service and throws an
 * Exception carrying the server's error text, or a default, when success is false. Otherwise it
 * passes the response's asset referer or image host to ComicDirectClient and then returns the
 * payload. probeLatency times a categories fetch to rate the proxy, and unwrapHttpError turns any
 * thrown error into a message to show.
 */
package com.mz.game.data.remote.comic

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.ComicApiService
import com.mz.game.data.remote.dto.ComicCategoryDto
import com.mz.game.data.remote.dto.ComicReadDto
import com.mz.game.data.remote.dto.ComicWorkDetailDto
import com.mz.game.data.repository.ComicWorksPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

object ComicProxyClient {
    private const val HUB_ID = "lugu"
    private const val PAGE_SIZE = 40
    private val comicApi: ComicApiService get() = RetrofitClient.comicProxyApi

    suspend fun fetchCategories(): List<ComicCategoryDto> {
        val body = comicApi.getCategories(HUB_ID)
        if (!body.success) throw apiError(body.error ?: "漫画分类加载失败")
        applyAssetContext(body.assetReferer, body.imgHost)
        return body.categories.orEmpty()
    }

    suspend fun fetchWorks(
        page: Int,
        sort: String,
        keyword: String? = null,
        category: String? = null,
    ): ComicWorksPage {
        // Pages start at 1, so zero or negative requests become page 1; a blank keyword or
        // category is sent as null.
        val safePage = page.coerceAtLeast(1)
        val kw = keyword?.trim()?.takeIf { it.isNotBlank() }
        val cat = category?.trim()?.takeIf { it.isNotBlank() }
        val body = comicApi.listWorks(
            hubId = HUB_ID,
            page = safePage,
            sort = sort,
            keyword = kw,
            category = cat,
        )
        if (!body.success) throw apiError(body.error ?: "漫画列表加载失败")
        applyAssetContext(body.assetReferer, null)
        val list = body.list.orEmpty()
        val currentPage = body.page.coerceAtLeast(1)
        val total = body.total.coerceAtLeast(0)
        // hasMore assumes PAGE_SIZE items per page: page 2 with total 100 gives 80 < 100, so more
        // remain, while page 3 gives 120, so none do.
        val hasMore = currentPage * PAGE_SIZE < body.total.coerceAtLeast(0)
        return ComicWorksPage(
            items = list,
            total = total,
            hasMore = hasMore,
            page = currentPage,
            redirectAlbumId = body.redirectAlbumId?.takeIf { it > 0 },
        )
    }

    suspend fun fetchWorkDetail(workId: Long): ComicWorkDetailDto {
        val body = comicApi.getWorkDetail(HUB_ID, workId)
        if (!body.success) throw apiError(body.error ?: "漫画详情加载失败")
        applyAssetContext(body.assetReferer, null)
        return body.work ?: throw apiError("漫画详情为空")
    }

    suspend fun fetchChapterRead(chapterId: Long): ComicReadDto {
        val body = comicApi.getChapterRead(HUB_ID, chapterId)
        if (!body.success) throw apiError(body.error ?: "章节加载失败")
        applyAssetContext(body.assetReferer, null)
        return body.read ?: throw apiError("章节内容为空")
    }

    /**
     * Runs on the IO dispatcher, and a successful probe also updates the asset context through
     * fetchCategories. Any exception, including an HTTP failure, counts as a failed probe.
     */
    suspend fun probeLatency(): Long = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        val result = runCatching { fetchCategories() }
        // A failed probe reports a huge latency so the node sorts last.
        if (result.isSuccess) System.currentTimeMillis() - start else Long.MAX_VALUE / 4
    }

    /**
     * An asset referer takes priority, and the image host is applied only when no referer is
     * given. Nothing changes when both are blank.
     */
    private fun applyAssetContext(assetReferer: String?, imgHost: String?) {
        when {
            !assetReferer.isNullOrBlank() -> ComicDirectClient.applyAssetReferer(assetReferer)
            !imgHost.isNullOrBlank() -> ComicDirectClient.applyImgHostReferer(imgHost)
        }
    }

    private fun apiError(message: String): Exception = Exception(message)

    /**
     * A non-HTTP error yields its own message. An HTTP error prefers its error body, parsed as
     * JSON where possible, and falls back to the raw text if parsing fails or the JSON is not an
     * object.
     */
    fun unwrapHttpError(error: Throwable): String {
        if (error !is HttpException) return error.message ?: "操作失败"
        val raw = error.response()?.errorBody()?.string().orEmpty()
        if (raw.isBlank()) return error.message() ?: "操作失败"
        return runCatching {
            val element = JsonParser.parseString(raw)
            if (element.isJsonObject) readErrorMessage(element.asJsonObject) else raw
        }.getOrDefault(raw)
    }

    /**
     * Returns the trimmed error field when it is a non-blank primitive; otherwise returns the
     * whole object as JSON text.
     */
    private fun readErrorMessage(obj: JsonObject): String {
        val msg = obj.get("error")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
        if (!msg.isNullOrBlank()) return msg
        return obj.toString()
    }
}
