package com.mz.game.data.remote.copymanga

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mz.game.data.remote.MzOkHttp
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * 拷贝漫画 / 轻小说接口客户端。
 *
 * 所有接口都是 `GET {base}/api/v3/...`，答复为 `{code, message, results}`；code 不是 200 时按失败处理。
 * 列表接口的解析、章节与卷的分页拉取、正文文本的读取都在这里，各接口的请求体在同包的 *Body / 扩展函数里。
 */
object CopyMangaClient {

    /** 列表每页条数（仓库层调用时的默认页大小）。 */
    const val PAGE_SIZE = 21

    /** 章节 / 卷目录每次拉取的条数。 */
    private const val CATALOG_PAGE_SIZE = 100

    /** 漫画接口域名，按顺序使用，第一个为首选。 */
    val API_BASES: List<String> = listOf(
        "https://copy-api-1.comic.example",
        "https://copy-api-2.comic.example",
    )

    /** 轻小说接口域名，按顺序使用，第一个为首选。 */
    val BOOK_API_BASES: List<String> = listOf(
        "https://copy-book-1.comic.example",
        "https://copy-book-2.comic.example",
    )

    private val httpClient = MzOkHttp.baseBuilder().build()

    // ─── 仓库层调用的入口（页大小取默认值） ─────────────────────────

    suspend fun fetchComicThemes(): List<CopyMangaThemeCategory> = fetchComicThemesBody()

    suspend fun searchComics(keyword: String, offset: Int = 0, limit: Int = PAGE_SIZE): CopyMangaWorksPage =
        searchComicsBody(keyword, limit, offset)

    suspend fun fetchNewestComics(offset: Int = 0, limit: Int = PAGE_SIZE): CopyMangaWorksPage =
        fetchNewestComicsBody(limit, offset)

    suspend fun fetchComicsByTheme(themePathWord: String, offset: Int = 0, limit: Int = PAGE_SIZE): CopyMangaWorksPage =
        fetchComicsByThemeBody(themePathWord, limit, offset)

    suspend fun fetchComicDetail(pathWord: String): CopyMangaWorkDetail = fetchComicDetailBody(pathWord)

    /** 轻小说最新列表；页大小为 [PAGE_SIZE]。 */
    suspend fun fetchBooks(offset: Int): CopyMangaWorksPage = fetchBooks(PAGE_SIZE, offset)

    /** 按题材的轻小说列表；页大小为 [PAGE_SIZE]。 */
    suspend fun fetchBooksByTheme(themePathWord: String, offset: Int): CopyMangaWorksPage =
        fetchBooksByTheme(themePathWord, PAGE_SIZE, offset)

    suspend fun searchBooks(keyword: String, offset: Int = 0, limit: Int = PAGE_SIZE): CopyMangaWorksPage =
        searchBooksBody(keyword, limit, offset)

    // ─── 请求 ──────────────────────────────────────────────────

    /** 向首选漫画域名发起请求。 */
    suspend fun getJson(path: String, params: Map<String, String> = emptyMap()): JsonObject =
        requestWithPreferredBase(API_BASES.first(), path, params)

    /**
     * 先请求 [base]；只有连不上（网络错误）时才依次改用同一组域名里的其他域名。
     * 接口明确答复的失败（HTTP 错误、code 不是 200）直接抛出，不换域名。
     */
    suspend fun requestWithPreferredBase(
        base: String,
        path: String,
        params: Map<String, String> = emptyMap(),
    ): JsonObject = withContext(Dispatchers.IO) {
        val group = if (base in BOOK_API_BASES) BOOK_API_BASES else API_BASES
        val candidates = (listOf(base) + group).distinct()
        var lastError: IOException? = null
        for (candidate in candidates) {
            try {
                return@withContext request(candidate, path, params)
            } catch (e: IOException) {
                lastError = e
            }
        }
        throw lastError ?: IOException("无法连接拷贝漫画服务")
    }

    private fun request(base: String, path: String, params: Map<String, String>): JsonObject {
        val url = (base.trimEnd('/') + path).toHttpUrl().newBuilder().apply {
            params.forEach { (key, value) -> addQueryParameter(key, value) }
        }.build()
        val httpRequest = Request.Builder().url(url).header("Accept", "application/json").get().build()
        httpClient.newCall(httpRequest).execute().use { response ->
            val body = response.body?.string().orEmpty()
            val root = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
            val message = root?.let { stringOrEmpty(it, "message") }.orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException(message.ifBlank { "请求失败（HTTP ${response.code}）" })
            }
            if (root == null) throw IllegalStateException("返回数据格式错误")
            val code = root.get("code")?.takeIf { it.isJsonPrimitive }?.asInt ?: 200
            if (code != 200) throw IllegalStateException(message.ifBlank { "请求失败（$code）" })
            return root
        }
    }

    // ─── 解析 ──────────────────────────────────────────────────

    /**
     * 解析 `results.list`（条目可直接是作品，也可包在 `comic` / `book` 里）。
     * 返回的 offset 是本页最后一条的下标，下一页从 offset + 1 开始；有 total 时按 total 判断是否还有下一页。
     */
    fun parseWorksPage(root: JsonObject, offset: Int, limit: Int): CopyMangaWorksPage {
        val results = root.getAsJsonObject("results") ?: JsonObject()
        val list = results.get("list")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        val items = list.mapNotNull { element ->
            val entry = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val work = entry.getAsJsonObject("comic") ?: entry.getAsJsonObject("book") ?: entry
            val pathWord = work.stringOrEmpty("path_word")
            if (pathWord.isBlank()) return@mapNotNull null
            CopyMangaWorkItem(
                pathWord = pathWord,
                title = work.stringOrEmpty("name"),
                coverUrl = work.stringOrEmpty("cover"),
                author = authorsJoined(work),
                updatedAt = work.stringOrEmpty("datetime_updated").ifBlank { entry.stringOrEmpty("datetime_created") },
            )
        }
        val total = results.get("total")?.takeIf { it.isJsonPrimitive }?.asInt
        val hasMore = if (total != null) offset + list.size() < total else list.size() >= limit
        return CopyMangaWorksPage(
            items = items,
            offset = offset + (list.size() - 1).coerceAtLeast(0),
            hasMore = hasMore && list.size() > 0,
        )
    }

    /** 题材列表，最前面是「全部」（pathWord 为空，即不按题材筛选）。 */
    suspend fun fetchThemeCategories(path: String, base: String): List<CopyMangaThemeCategory> {
        val root = requestWithPreferredBase(base, path, mapOf("limit" to "500", "offset" to "0", "platform" to "3"))
        val list = root.getAsJsonObject("results")?.get("list")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        val themes = list.mapNotNull { element ->
            val theme = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val pathWord = theme.stringOrEmpty("path_word")
            if (pathWord.isBlank()) return@mapNotNull null
            CopyMangaThemeCategory(pathWord, theme.stringOrEmpty("name"), theme.get("count")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0)
        }
        return listOf(CopyMangaThemeCategory("", "全部")) + themes
    }

    /** 字段的字符串值；缺失、null 或不是基本类型时为空串。 */
    fun JsonObject.stringOrEmpty(key: String): String {
        val value: JsonElement = get(key) ?: return ""
        return if (value.isJsonPrimitive) value.asString else ""
    }

    @JvmName("stringOrEmptyOf")
    fun stringOrEmpty(obj: JsonObject, key: String): String = obj.stringOrEmpty(key)

    /** `author` 数组里各作者名，以「 / 」连接。 */
    fun authorsJoined(obj: JsonObject): String {
        val authors = obj.get("author") ?: return ""
        if (authors.isJsonPrimitive) return authors.asString
        if (!authors.isJsonArray) return ""
        return authors.asJsonArray.mapNotNull { author ->
            when {
                author.isJsonObject -> author.asJsonObject.stringOrEmpty("name")
                author.isJsonPrimitive -> author.asString
                else -> null
            }?.takeIf { it.isNotBlank() }
        }.joinToString(" / ")
    }

    /** 拉取漫画默认分组（无分组信息时为 default）的全部章节，按 index 排序。 */
    suspend fun fetchComicChapters(pathWord: String, groups: JsonObject?): List<CopyMangaChapter> {
        val group = groups?.getAsJsonObject("default")?.stringOrEmpty("path_word")?.ifBlank { null } ?: "default"
        val chapters = mutableListOf<CopyMangaChapter>()
        var offset = 0
        while (true) {
            val results = getJson(
                "/api/v3/comic/$pathWord/group/$group/chapters",
                mapOf("limit" to CATALOG_PAGE_SIZE.toString(), "offset" to offset.toString(), "platform" to "3"),
            ).getAsJsonObject("results") ?: break
            val list = results.get("list")?.takeIf { it.isJsonArray }?.asJsonArray ?: break
            list.forEach { element ->
                val chapter = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
                chapters += CopyMangaChapter(
                    uuid = chapter.stringOrEmpty("uuid"),
                    name = chapter.stringOrEmpty("name"),
                    index = chapter.get("index")?.takeIf { it.isJsonPrimitive }?.asInt ?: chapters.size,
                )
            }
            offset += list.size()
            val total = results.get("total")?.takeIf { it.isJsonPrimitive }?.asInt ?: offset
            if (list.size() == 0 || offset >= total) break
        }
        return chapters.filter { it.uuid.isNotBlank() }.sortedWith(ComicChaptersByIndex())
    }

    /** 章节图片地址：`contents[].url` 按 `words`（各图的页序号）排好；没有 words 时保持原顺序。 */
    fun sortChapterImages(chapter: JsonObject): List<String> {
        val contents = chapter.get("contents")?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        val urls = contents.map { element ->
            if (element.isJsonObject) element.asJsonObject.stringOrEmpty("url") else element.asString
        }
        val words = chapter.get("words")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }
        val ordered = if (words != null && words.size == urls.size) {
            urls.indices.sortedBy { words[it] }.map { urls[it] }
        } else {
            urls
        }
        return ordered.filter { it.isNotBlank() }
    }

    /** 从 [base] 读取轻小说详情与全部卷（卷即阅读与下载的单位，按 index 排序）。 */
    suspend fun loadBookDetail(pathWord: String, base: String): CopyNovelWorkDetail {
        val params = mapOf("platform" to "3")
        val results = requestWithPreferredBase(base, "/api/v3/book/$pathWord", params).getAsJsonObject("results")
        val book = results?.getAsJsonObject("book") ?: throw IllegalStateException("小说不存在")
        val group = results.getAsJsonObject("groups")?.getAsJsonObject("default")?.stringOrEmpty("path_word")
            ?.ifBlank { null } ?: "default"
        val volumes = mutableListOf<CopyMangaChapter>()
        var offset = 0
        while (true) {
            val page = requestWithPreferredBase(
                base,
                "/api/v3/book/$pathWord/volumes",
                mapOf("limit" to CATALOG_PAGE_SIZE.toString(), "offset" to offset.toString(), "platform" to "3"),
            ).getAsJsonObject("results") ?: break
            val list = page.get("list")?.takeIf { it.isJsonArray }?.asJsonArray ?: break
            list.forEach { element ->
                val volume = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
                volumes += CopyMangaChapter(
                    uuid = volume.stringOrEmpty("id").ifBlank { volume.stringOrEmpty("uuid") },
                    name = volume.stringOrEmpty("name"),
                    index = volume.get("index")?.takeIf { it.isJsonPrimitive }?.asInt ?: volumes.size,
                )
            }
            offset += list.size()
            val total = page.get("total")?.takeIf { it.isJsonPrimitive }?.asInt ?: offset
            if (list.size() == 0 || offset >= total) break
        }
        return CopyNovelWorkDetail(
            pathWord = pathWord,
            title = book.stringOrEmpty("name"),
            coverUrl = book.stringOrEmpty("cover"),
            author = authorsJoined(book),
            brief = book.stringOrEmpty("brief"),
            groupPathWord = group,
            chapters = volumes.filter { it.uuid.isNotBlank() }.sortedWith(BookVolumesByIndex()),
        )
    }

    /** 纯文本正文按行切成段落，去掉首尾空白与空行。 */
    fun parseNovelPlainText(text: String): List<String> =
        text.removePrefix("\uFEFF").lines().map { it.trim() }.filter { it.isNotEmpty() }

    /** 下载卷的 txt 文件（UTF-8）。 */
    suspend fun downloadNovelTextFile(url: String): String = withContext(Dispatchers.IO) {
        httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("正文下载失败（HTTP ${response.code}）")
            response.body?.bytes()?.toString(Charsets.UTF_8).orEmpty()
        }
    }

    /** 章节接口里的正文：`contents` 数组（字符串或 `{content}`），否则 `content` / `txt` 文本。 */
    fun parseNovelParagraphs(obj: JsonObject): List<String> {
        val contents = obj.get("contents")
        if (contents != null && contents.isJsonArray) {
            return contents.asJsonArray.flatMap { element ->
                val text = when {
                    element.isJsonObject -> element.asJsonObject.stringOrEmpty("content")
                    element.isJsonPrimitive -> element.asString
                    else -> ""
                }
                parseNovelPlainText(text)
            }
        }
        return parseNovelPlainText(obj.stringOrEmpty("content").ifBlank { obj.stringOrEmpty("txt") })
    }
}
