/*
 * Talks directly to the comic source's signed JSON API and maps its responses into DTOs for the
 * repository layer. The public suspend entry points move onto Dispatchers.IO and delegate to
 * helpers. fetchComicJson signs each request against the user-selected host, retries on connection
 * failures and some HTTP codes, and decrypts the data field with ComicCrypto. A node must be set
 * with selectNode or restoreSelectedNode before any API call, because resolveApiBase throws
 * without one. Callers share the singleton's mutable state: the selected host, time-limited caches
 * for the setting and host config, and the asset Referer that fetchSetting refreshes for image
 * loading.
 */
package com.mz.game.data.remote.comic

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mz.game.data.remote.MzOkHttp
import com.mz.game.data.remote.dto.ComicCategoryDto
import com.mz.game.data.remote.dto.ComicReadDto
import com.mz.game.data.remote.dto.ComicWorkDetailDto
import com.mz.game.data.remote.dto.ComicWorkDto
import com.mz.game.data.repository.ComicWorksPage
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

object ComicDirectClient {
    /**
     * Pairs a value with an absolute expiry in epoch milliseconds. Readers keep an entry only
     * while expiresAt > now, so it goes stale the moment the clock reaches expiresAt.
     */
    private data class CachedValue<T>(val value: T, val expiresAt: Long)

    private const val HOST_CONFIG_BACKUP = ""
    private const val HOST_CONFIG_FETCH_TIMEOUT_MS = 4_000L
    /**
     * 600_000 ms is 10 minutes. It is the lifetime of both the cached API base and the cached
     * remote host config.
     */
    private const val HOST_CONFIG_REFRESH_MS = 600_000L
    /**
     * fetchRemoteHostConfigPayload makes up to 3 attempts and waits 700 ms × attempt before each
     * one, so the waits are 0, 700 and 1400 ms.
     */
    private const val HOST_CONFIG_REMOTE_RETRY_COUNT = 3
    private const val HOST_CONFIG_REMOTE_RETRY_DELAY_MS = 700L
    private const val HOST_CONFIG_URL_HK = ""
    private const val HOST_CONFIG_URL_SG = ""
    private const val HOST_PROBE_RETRY_DELAY_MS = 280L
    private const val PAGE_SIZE = 40
    /**
     * 1_800_000 ms is 30 minutes, the lifetime of cachedSetting.
     */
    private const val SETTING_CACHE_MS = 1_800_000L
    private const val UPSTREAM_TIMEOUT_MS = 15_000L

    /** 需要从分类中过滤掉的非漫画分类 slug */
    private val blockedCategorySlugs = setOf(
        "movies", "movie", "video", "videos", "games", "game",
        "forum", "library", "blogs", "blog", "novel", "novels",
    )

    /**
     * Used by fetchComicJson for API calls, with 15 s for each connect, read and write phase.
     */
    private val httpClient = MzOkHttp.baseBuilder()
        .connectTimeout(15_000, TimeUnit.MILLISECONDS)
        .readTimeout(15_000, TimeUnit.MILLISECONDS)
        .writeTimeout(15_000, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Each phase gets HOST_PROBE_TIMEOUT_MS (4.5 s) and the whole call is capped at 5.7 s, so one
     * probe normally ends before the 6 s coroutine timeout in probeNodeLatencyOnceOnIo.
     */
    private val probeClient = MzOkHttp.baseBuilder()
        .connectTimeout(HOST_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(HOST_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(HOST_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .callTimeout(HOST_PROBE_TIMEOUT_MS + 1_200L, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Each phase gets 4 s and the whole call 4.5 s. Each retry attempt in
     * fetchRemoteHostConfigPayload is also wrapped in a 5 s coroutine timeout.
     */
    internal val configClient = MzOkHttp.baseBuilder()
        .connectTimeout(HOST_CONFIG_FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(HOST_CONFIG_FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(HOST_CONFIG_FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .callTimeout(HOST_CONFIG_FETCH_TIMEOUT_MS + 500L, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Held only by invalidateApiHostCache while it clears cachedSetting.
     */
    private val apiBaseMutex = Mutex()
    /**
     * Written by restoreSelectedNode with a 10-minute expiry and cleared together with the
     * selection.
     */
    private var cachedApiBase: CachedValue<String>? = null
    /**
     * Filled by fetchSetting. It is cleared on every node change and before every host retry, so
     * the next fetchSetting goes back to the network.
     */
    private var cachedSetting: CachedValue<ComicSetting>? = null
    /**
     * Holds the last remote payload that listed at least one host. shouldRetryHost also reads it
     * to size the retry limit.
     */
    private var cachedHostConfig: CachedValue<JsonObject>? = null
    /**
     * Reset whenever the node selection changes or is cleared.
     */
    private val triedHosts = mutableSetOf<String>()
    /** 用户选定的 API 域名（已规范化，不含协议） */
    private var userSelectedHost: String? = null

    /** 当前用于资源请求的 Referer */
    @Volatile
    internal var cachedAssetReferer: String = "https://jmcomic1.me/"

    /**
     * restoreSelectedNode stores only non-blank normalized hosts, so a non-null value normally
     * means a usable selection.
     */
    fun hasSelectedNode(): Boolean = !userSelectedHost.isNullOrBlank()

    fun getSelectedNodeHost(): String? = userSelectedHost

    /** 恢复已选节点（不做探测），并缓存对应的 API 基址。 */
    fun restoreSelectedNode(host: String) {
        val normalized = normalizeHost(host)
        // Input that normalizes to blank is ignored and the previous selection stays.
        if (normalized.isBlank()) return
        val now = System.currentTimeMillis()
        userSelectedHost = normalized
        cachedApiBase = CachedValue(
            "https://$normalized/",
            now + HOST_CONFIG_REFRESH_MS,
        )
    }

    fun selectNode(host: String) {
        restoreSelectedNode(host)
        // Unlike a plain restore, selecting a node drops the cached setting, so the image host and
        // web host are fetched again from the new node.
        cachedSetting = null
        triedHosts.clear()
    }

    /**
     * After this call, API requests throw in resolveApiBase until a node is selected again.
     */
    fun clearSelectedNode() {
        userSelectedHost = null
        cachedApiBase = null
        cachedSetting = null
        triedHosts.clear()
    }

    fun applyAssetReferer(referer: String) {
        val normalized = referer.trim()
        if (normalized.isBlank()) return
        cachedAssetReferer = if (normalized.endsWith("/")) normalized else "$normalized/"
    }

    fun applyImgHostReferer(imgHost: String) {
        val host = normalizeImgHost(imgHost)
        if (host.isBlank()) return
        applyAssetReferer(host)
    }

    /** 在 IO 线程解析加载资源时使用的 Referer。 */
    suspend fun resolveAssetRefererForLoading(): String = withContext(Dispatchers.IO) {
        resolveAssetRefererForLoadingOnIo()
    }

    fun invalidateHostConfigCache() {
        cachedHostConfig = null
    }

    suspend fun fetchNodeCandidates(forceRefresh: Boolean = false): List<ComicNodeCandidate> = withContext(Dispatchers.IO) {
        fetchNodeCandidatesOnIo(forceRefresh)
    }

    /** 探测 [host] 的延迟（毫秒）。 */
    suspend fun probeNodeLatency(host: String): Long = withContext(Dispatchers.IO) {
        probeNodeLatencyOnIo(host)
    }

    internal suspend fun probeNodeLatencyOnce(host: String): Long = withContext(Dispatchers.IO) {
        probeNodeLatencyOnceOnIo(host)
    }

    /**
     * Uses coroutineScope instead of withContext, so this wrapper does not switch dispatcher
     * itself.
     */
    suspend fun probeAllNodes(candidates: List<ComicNodeCandidate>): List<ComicNodeProbeResult> = coroutineScope {
        probeAllNodesInScope(candidates)
    }

    suspend fun fetchCategories(): List<ComicCategoryDto> = withContext(Dispatchers.IO) {
        fetchCategoriesOnIo()
    }

    suspend fun fetchWorks(
        page: Int,
        sort: String,
        keyword: String? = null,
        category: String? = null,
    ): ComicWorksPage = withContext(Dispatchers.IO) {
        fetchWorksOnIo(keyword = keyword, category = category, page = page, sort = sort)
    }

    suspend fun fetchWorkDetail(albumId: Long): ComicWorkDetailDto = withContext(Dispatchers.IO) {
        fetchWorkDetailOnIo(albumId)
    }

    suspend fun fetchChapterRead(chapterId: Long): ComicReadDto = withContext(Dispatchers.IO) {
        fetchChapterReadOnIo(chapterId)
    }

    fun getCachedAssetReferer(): String = cachedAssetReferer

    /** 测速一次，失败时等待片刻后重试一次。 */
    private suspend fun probeNodeLatencyOnIo(host: String): Long = withContext(Dispatchers.IO) {
        val first = probeNodeLatencyOnce(host)
        // Any value below the sentinel is a real latency and is returned at once. Otherwise it
        // waits 280 ms and returns the second result, success or not.
        if (first < Long.MAX_VALUE / 4) return@withContext first
        delay(280L)
        probeNodeLatencyOnce(host)
    }

    /** 超时或失败时返回哨兵值 Long.MAX_VALUE / 4。 */
    private suspend fun probeNodeLatencyOnceOnIo(host: String): Long = withContext(Dispatchers.IO) {
        // A coroutine timeout returns null, which is mapped to the same sentinel that probeApiHost
        // returns on failure.
        withTimeoutOrNull(6000L) {
            probeApiHost(host)
        } ?: (Long.MAX_VALUE / 4)
    }

    private suspend fun resolveAssetRefererOnIo(): String = withContext(Dispatchers.IO) {
        // This may hit the network, and it throws when no node is selected or the request fails.
        val setting = fetchSetting()
        val webHost = setting.mainWebHost.trim()
        val referer = when {
            webHost.isNotBlank() -> "https://${webHost.removePrefix("https://").removePrefix("http://").trimEnd('/')}/"
            else -> {
                val imgHost = normalizeImgHost(setting.imgHost)
                if (imgHost.isNotBlank()) "$imgHost/" else resolveApiBase()
            }
        }
        // Stored so that the image interceptor uses it on later requests.
        cachedAssetReferer = referer
        referer
    }

    /** 加载图片前同步 Referer；未选节点时直接用缓存。 */
    private suspend fun resolveAssetRefererForLoadingOnIo(): String = withContext(Dispatchers.IO) {
        // Without a selection, fetchSetting would throw in resolveApiBase, so the cached Referer
        // is returned instead.
        if (!hasSelectedNode()) return@withContext cachedAssetReferer
        resolveAssetReferer()
    }


    /** 在 IO 线程解析资源请求使用的 Referer。 */
    suspend fun resolveAssetReferer(): String = withContext(Dispatchers.IO) {
        resolveAssetRefererOnIo()
    }

    /**
     * 取图用的浏览器式请求头；资源与 Referer 不同源时，改用资源的 origin 作 Referer / Origin。
     */
    fun buildAssetHeaders(refererBase: String, assetUrl: String): Map<String, String> {
        var referer = if (refererBase.endsWith("/")) refererBase else "$refererBase/"
        // Origin is the Referer without trailing slashes. Any path in refererBase is kept in both.
        var origin = referer.trimEnd('/')
        try {
            val assetHttp = assetUrl.toHttpUrlOrNull()
            val refererHttp = referer.toHttpUrlOrNull()
            if (assetHttp != null && refererHttp != null) {
                val assetOrigin = "${assetHttp.scheme}://${assetHttp.host}"
                if (assetOrigin != "${refererHttp.scheme}://${refererHttp.host}") {
                    referer = "$assetOrigin/"
                    origin = assetOrigin
                }
            }
        } catch (_: Throwable) {
            // 解析失败时保持原 Referer / Origin
        }
        // Mimics a mobile Chrome image request. Sec-Fetch-Site is "cross-site" even when the
        // origins match.
        return mapOf(
            "Accept" to "image/avif,image/webp,image/apng,image/*,*/*;q=0.8",
            "Accept-Language" to "",
            "Referer" to referer,
            "Origin" to origin,
            "User-Agent" to "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36",
            "Sec-Fetch-Dest" to "image",
            "Sec-Fetch-Mode" to "no-cors",
            "Sec-Fetch-Site" to "cross-site",
        )
    }

    internal suspend fun fetchSetting(): ComicSetting {
        val now = System.currentTimeMillis()
        // A fresh cache hit returns without any network call.
        cachedSetting?.takeIf { it.expiresAt > now }?.let { return it.value }
        val time = ComicCrypto.unixTimestamp()
        val data = fetchComicJson(
            path = "setting",
            query = mapOf(
                "app_img_shunt" to "1",
                "express" to "",
                "" to time,
            ),
        ).asJsonObject
        // Missing or null keys become "" through getStringOrEmpty.
        val setting = ComicSetting(
            imgHost = data.getStringOrEmpty("img_host"),
            mainWebHost = data.getStringOrEmpty("main_web_host"),
        )
        // The expiry is counted from before the request, so the cache lives slightly under 30
        // minutes.
        cachedSetting = CachedValue(setting, now + SETTING_CACHE_MS)
        // Every network fetch of the setting also updates the Referer used for images.
        refreshCachedReferer(setting)
        return setting
    }

    /**
     * Uses the same priority as resolveAssetRefererOnIo but with no API-base fallback. When both
     * hosts are blank, the current Referer is left unchanged.
     */
    private fun refreshCachedReferer(setting: ComicSetting) {
        val main = setting.mainWebHost.trim()
        if (main.isNotBlank()) {
            val host = main
                .removePrefix("https://")
                .removePrefix("http://")
                .trimEnd('/')
            cachedAssetReferer = "https://$host/"
            return
        }
        val img = normalizeImgHost(setting.imgHost)
        if (img.isNotBlank()) {
            cachedAssetReferer = "$img/"
        }
    }

    /**
     * 请求加密 API；连接失败或节点异常（5xx、403、404）时按 [hostRetry] 计数重试。
     * @param path API路径
     * @param query 查询参数
     * @param hostRetry 节点重试计数（0=首次，>0=重试）
     */
    internal suspend fun fetchComicJson(
        path: String,
        query: Map<String, Any>,
        hostRetry: Int = 0,
    ): JsonElement {
        val apiBase = resolveApiBase(rotateHost = hostRetry > 0)
        // The same timestamp signs the request and later decrypts the response, so both steps must
        // use this one value.
        val time = ComicCrypto.unixTimestamp()
        val (tokenParam, token) = ComicCrypto.buildAuthHeaders(time)
        // A leading slash is trimmed, so "/setting" and "setting" both join cleanly after the
        // base's trailing slash.
        val baseUrl = "$apiBase${path.trimStart('/')}".toHttpUrlOrNull()
            ?: error("漫画源站地址无效")
        val urlBuilder = baseUrl.newBuilder()
        // Values are stringified with toString, and blank ones are left out of the query.
        query.forEach { (k, v) ->
            val s = v.toString()
            if (s.isNotBlank()) {
                urlBuilder.addQueryParameter(k, s)
            }
        }
        val request = Request.Builder()
            .url(urlBuilder.build())
            .get()
            .header("Tokenparam", tokenParam)
            .header("Token", token)
            .header("Authorization", "")
            .header("Accept", "application/json")
            .build()
        // If execute throws, the call repeats itself with hostRetry + 1 while shouldRetryHost
        // allows. Otherwise a message containing "abort" becomes a timeout message, and any other
        // message is rethrown as an IllegalStateException.
        val response = runCatching { httpClient.newCall(request).execute() }.getOrElse { e ->
            if (shouldRetryHost(hostRetry)) {
                invalidateApiHostCache()
                return fetchComicJson(path, query, hostRetry + 1)
            }
            val msg = e.message.orEmpty()
            if (msg.contains("abort", ignoreCase = true)) {
                error("漫画源站连接超时，请稍后重试")
            }
            error(msg)
        }
        // use closes the response, including when a retry returns from inside the block.
        return response.use { resp ->
            if (!resp.isSuccessful) {
                // 节点故障（5xx）或 403/404 → 重试
                if (shouldRetryHost(hostRetry) && (resp.code >= 500 || resp.code == 403 || resp.code == 404)) {
                    invalidateApiHostCache()
                    return fetchComicJson(path, query, hostRetry + 1)
                }
                error("${resp.code}")
            }
            val ct = resp.header("Content-Type").orEmpty()
            val body = resp.body?.string().orEmpty()
            // The response is treated as an HTML page only when Content-Type lacks "json" and the
            // body starts with "<".
            if (!ct.contains("json", ignoreCase = true) &&
                body.trimStart().startsWith("<")
            ) {
                error("漫画源站返回异常页面，请稍后重试")
            }
            val json = runCatching { JsonParser.parseString(body).asJsonObject }
                .getOrElse { error("") }
            // A missing or non-numeric code becomes -1 and fails. data must be a JSON string
            // primitive holding the encrypted payload.
            val code = parseIntOrNull(json.get("code")) ?: -1
            val data = json.get("data")?.takeIf { it.isJsonPrimitive }?.asString
            if (code != 200 || data.isNullOrBlank()) {
                error("")
            }
            runCatching { ComicCrypto.parseEncryptedJson(data, time) }
                .getOrElse { e ->
                    val m = e.message.orEmpty()
                    if (m.contains("", ignoreCase = true)) {
                        error("")
                    }
                    error(m)
                }
        }
    }

    /** 返回用户选定节点的 API 基址；未选节点时抛出异常。 */
    private suspend fun resolveApiBase(rotateHost: Boolean = false): String {
        // Throws when no node is selected. The stored host is normalized again before the https
        // base is built.
        val host = userSelectedHost ?: error("")
        return "https://${normalizeHost(host)}/"
    }

    /** 按顺序重试拉取远程节点配置，失败不写缓存。 */
    internal suspend fun fetchRemoteHostConfigPayload(forceRefresh: Boolean): JsonObject {
        val now = System.currentTimeMillis()
        if (!forceRefresh) {
            // A cached payload is used only while it is fresh and still lists at least one host.
            cachedHostConfig?.takeIf { it.expiresAt > now }?.let { cached ->
                if (listCandidateHosts(cached.value).isNotEmpty()) return cached.value
            }
        }
        repeat(HOST_CONFIG_REMOTE_RETRY_COUNT) { attempt ->
            if (attempt > 0) {
                delay(HOST_CONFIG_REMOTE_RETRY_DELAY_MS * attempt)
            }
            // Each attempt is bounded to 5 s. A timeout, a null result or a payload without hosts
            // all count as a failed attempt.
            val payload = withTimeoutOrNull(HOST_CONFIG_FETCH_TIMEOUT_MS + 1_000L) {
                fetchRemoteHostConfigWithTimeout()
            }
            if (payload != null && listCandidateHosts(payload).isNotEmpty()) {
                // The expiry is counted from the time taken before the retries started.
                cachedHostConfig = CachedValue(payload, now + HOST_CONFIG_REFRESH_MS)
                return payload
            }
        }
        error("")
    }

    private fun mergedCandidateHosts(payload: JsonObject): List<String> {
        val backup = parseHostConfigBackup()
        // Remote hosts come first, then the backup hosts. distinct keeps each host at its first
        // position.
        return (listCandidateHosts(payload) + listCandidateHosts(backup))
            .distinct()
            .filter { it.isNotBlank() }
    }

    private fun shouldRetryHost(hostRetry: Int): Boolean {
        val payload = cachedHostConfig?.value ?: parseHostConfigBackup()
        // The total number of attempts equals the limit. Example: 5 merged hosts give a limit of
        // 5, so attempts run with hostRetry 0 to 4, and at 4 the check 5 < 5 stops further
        // retries. With 1 host the limit is raised to 3, and with 20 hosts it is capped at 12.
        val limit = mergedCandidateHosts(payload).size.coerceIn(3, 12)
        return hostRetry + 1 < limit
    }

    private suspend fun invalidateApiHostCache() {
        // Clearing the setting makes the next fetchSetting request it again through
        // fetchComicJson.
        apiBaseMutex.withLock {
            cachedSetting = null
        }
    }

    // ── 节点探测 ──────────────────────────────

    /** 探测超时时间 */
    private const val HOST_PROBE_TIMEOUT_MS = 4_500L

    /**
     * classifyComicNodeSpeed treats any latency at or above its probeFailed argument as
     * Unavailable. PROBE_FAILED_MARKER exposes this value to callers.
     */
    private const val PROBE_FAILED = Long.MAX_VALUE / 4

    /** 探测失败时返回的延迟标记值。 */
    const val PROBE_FAILED_MARKER = PROBE_FAILED

    /** 单次探测 API host，成功返回耗时（毫秒），失败返回 [PROBE_FAILED]。 */
    internal fun probeApiHost(host: String): Long {
        val base = "https://${normalizeHost(host)}/"
        // The call is blocking. Measured time runs from before signing until after the body is
        // read and parsed.
        val start = System.currentTimeMillis()
        val time = ComicCrypto.unixTimestamp()
        val (tokenParam, token) = ComicCrypto.buildAuthHeaders(time)
        val request = Request.Builder()
            .url("${base}setting?app_img_shunt=1&express=&t=$time")
            .get()
            .header("Tokenparam", tokenParam)
            .header("Token", token)
            .header("Authorization", "")
            .header("Accept", "application/json")
            .build()
        // Any exception, including a timeout from probeClient, becomes PROBE_FAILED. The labelled
        // returns inside use still close the response.
        return runCatching {
            probeClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@probeApiHost PROBE_FAILED
                val body = resp.body?.string().orEmpty()
                if (body.trimStart().startsWith("<")) {
                    return@probeApiHost PROBE_FAILED
                }
                // 验证响应有效（code=200表示正常）
                val code = runCatching {
                    parseIntOrNull(JsonParser.parseString(body).asJsonObject.get("code"))
                }.getOrNull()
                // Only a JSON body whose code is 200 counts as success. A 2xx response with any
                // other code fails the probe.
                if (code == 200) {
                    System.currentTimeMillis() - start
                } else {
                    PROBE_FAILED
                }
            }
        }.getOrElse { PROBE_FAILED }
    }

    internal suspend fun fetchHostConfigPayloadRemote(): JsonObject? = coroutineScope {
        fetchHostConfigPayloadRemoteInScope()
    }

    /** 解析内置的备用节点配置。 */
    private fun parseHostConfigBackup(): JsonObject {
        // asJsonObject throws if the decoded config is not a JSON object.
        return ComicCrypto.parseHostConfig(HOST_CONFIG_BACKUP).asJsonObject
    }

    /**
     * 从 `jm3_Server` 解析节点（host + 名称）；没有可用节点时回退到 [listCandidateHosts]，以序号作名称。
     */
    internal fun listCandidateNodesFromPayload(payload: JsonObject): List<ComicNodeCandidate> {
        val servers = payload.getAsJsonArray("jm3_Server")
        if (servers != null && servers.size() > 0) {
            val list = buildList {
                // Only array entries of the form [host, label] are read. A blank label falls back
                // to the host, and entries that are not arrays are skipped.
                servers.forEach { node ->
                    val candidate = when {
                        node.isJsonArray -> {
                            val pair = node.asJsonArray
                            if (pair.size() < 2) null else {
                                val url = normalizeHost(pair[0].asStringOrEmpty())
                                val jmResp = pair[1].asStringOrEmpty().ifBlank { url }
                                if (jmResp == "" || url.isBlank()) null
                                else ComicNodeCandidate(url, jmResp)
                            }
                        }
                        else -> null
                    }
                    if (candidate != null) add(candidate)
                }
            }.distinctBy { it.host }
            if (list.isNotEmpty()) return list
        }
        // Fallback labels are 1-based positions, so the hosts [a, b] get the labels "1" and "2".
        return listCandidateHosts(payload).mapIndexed { index, host ->
            ComicNodeCandidate(host, (index + 1).toString())
        }
    }

    internal fun listCandidateHosts(payload: JsonObject): List<String> {
        // 优先使用 jm3_Server；不足两项或名称为空的节点予以过滤。
        val jm3Servers = payload.getAsJsonArray("jm3_Server")
        if (jm3Servers != null && jm3Servers.size() > 0) {
            val hosts = buildList {
                // Entries that are not arrays or have fewer than two items are ignored.
                jm3Servers.forEach { node ->
                    when {
                        node.isJsonArray -> {
                            val pair = node.asJsonArray
                            if (pair.size() >= 2 && pair[1].asStringOrEmpty() != "") {
                                val host = normalizeHost(pair[0].asStringOrEmpty())
                                if (host.isNotBlank()) add(host)
                            }
                        }
                    }
                }
            }.distinct()
            if (hosts.isNotEmpty()) return hosts
        }

        // 回退使用 Server
        val servers = payload.get("Server") ?: return emptyList()
        return when {
            servers.isJsonArray -> servers.asJsonArray.map { normalizeHost(it.asStringOrEmpty()) }
                .filter { it.isNotBlank() }
                .distinct()
            // A single string gives a list of one host, or an empty list if it normalizes to
            // blank.
            servers.isJsonPrimitive -> listOfNotNull(normalizeHost(servers.asString).ifBlank { null })
            else -> emptyList()
        }
    }

    private fun normalizeHost(host: String): String {
        return host.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .trimEnd('/')
    }

    internal fun normalizeImgHost(host: String): String {
        val value = host.trim().trimEnd('/')
        if (value.isBlank()) return ""
        return if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
            value
        } else {
            "https://$value"
        }
    }

    internal fun buildCoverUrl(setting: ComicSetting, id: Long, updateAt: JsonElement?): String {
        val host = normalizeImgHost(setting.imgHost)
        // A missing or JSON-null update_at gives an empty stamp, and the URL then ends in "?v=".
        val updateStamp = updateAt
            ?.let { if (it.isJsonNull) "" else it.asString }
            .orEmpty()
        val encodedStamp = URLEncoder.encode(updateStamp, Charsets.UTF_8.name())
        // Example: id 123 with update_at 1700000000 gives
        // "<imgHost>/media/albums/123_3x4.jpg?v=1700000000".
        return "$host/media/albums/${id}_3x4.jpg?v=$encodedStamp"
    }

    internal fun mapWorkItem(raw: JsonObject, setting: ComicSetting): ComicWorkDto {
        val id = raw.getLongOrDefault("", 0L)
        // The title is read from "name" first, then from "title".
        val title = raw.getStringOrEmpty("name", "title")
        val author = raw.getStringOrEmpty("author")
        val category = raw.getAsJsonObjectOrNull("category")
        // The category title is "" when category is missing or is not an object.
        val tag = category?.let { it.getStringOrEmpty("title") }.orEmpty()
        return ComicWorkDto(
            id = id,
            title = title,
            author = author,
            coverUrl = buildCoverUrl(setting, id, raw.get("update_at")),
            updatedAt = raw.getStringOrEmpty("update_at"),
            liked = raw.getIntOrDefault("liked"),
            categoryTitle = tag,
        )
    }

    internal fun mapDetailToWorkItem(detail: ComicWorkDetailDto): ComicWorkDto {
        return ComicWorkDto(
            id = detail.id,
            title = detail.title,
            author = detail.author.orEmpty().joinToString(", "),
            coverUrl = detail.coverUrl,
            updatedAt = detail.updatedAt,
            liked = detail.likes,
            categoryTitle = detail.tags.orEmpty().firstOrNull().orEmpty(),
        )
    }

    internal fun normalizeWorkListPayload(data: JsonElement): WorkListPayload =
        when {
            // For a bare array, total is the array's size.
            data.isJsonArray -> {
                val list = data.asJsonArray.map { it }
                WorkListPayload(list, list.size)
            }
            data.isJsonObject -> {
                val obj = data.asJsonObject
                val contentArr = obj.getAsJsonArrayOrEmpty("content")
                val totalFromField = parseIntOrNull(obj.get("total"))
                // The total field wins over the content size, and a negative total is clamped to
                // 0.
                val total = totalFromField ?: contentArr.size()
                // redirect_aid is kept only when it is positive.
                val redirectAid = obj.getLongOrNull("redirect_aid")?.takeIf { it > 0L }
                WorkListPayload(contentArr.map { it }, total.coerceAtLeast(0), redirectAid)
            }
            else -> WorkListPayload(emptyList(), 0)
        }

    internal data class WorkListPayload(
        val content: List<JsonElement>,
        val total: Int,
        val redirectAlbumId: Long? = null,
    )

    /**
     * 从关键字解析专辑 ID（链接匹配或纯数字）；无法识别返回 null。
     */
    internal fun parseAlbumIdFromKeyword(keyword: String): Long? {
        val s = keyword.trim()
        val match = Regex("", RegexOption.IGNORE_CASE).find(s)
        if (match != null) {
            return match.groupValues[1]
                .toLongOrNull()
                ?.takeIf { it > 0L }
        }
        /**
         * Only an all-digit, positive string is accepted. "00" gives 0 and is rejected, and a
         * number that overflows Long gives null.
         */
        return s.takeIf { kw -> kw.all { it.isDigit() } }?.toLongOrNull()?.takeIf { it > 0L }
    }

    internal fun mapCategoryNode(
        raw: JsonObject,
        parentSlug: String = "",
    ): ComicCategoryDto? {
        val slug = normalizeSlug(
            raw.get("slug")?.asString ?: raw.get("")?.asString,
        )
        // Returning null drops the blocked node together with its whole subtree.
        if (isBlockedCategorySlug(slug)) return null
        val title = raw.getStringOrEmpty("title", "name")
            .ifBlank { slug }
        // Ids chain the parent slugs: parent "a" and child "b" give "a_b", and a grandchild "c"
        // gives "a_b_c".
        val nestedSlug = if (parentSlug.isBlank()) slug else "${parentSlug}_$slug"
        val subCategories = when {
            // When both lists are present, sub_categories is used over children.
            raw.has("sub_categories") -> raw.getAsJsonArrayOrEmpty("sub_categories")
            raw.has("children") -> raw.getAsJsonArrayOrEmpty("children")
            else -> JsonArray()
        }
        // Children that are not objects are skipped, and blocked children are dropped.
        val children = subCategories.mapNotNull { child ->
            child.takeIf { it.isJsonObject }?.asJsonObject?.let { mapCategoryNode(it, nestedSlug) }
        }
        return ComicCategoryDto(
            id = nestedSlug,
            title = title,
            slug = slug,
            children = children,
        )
    }

    private fun normalizeSlug(value: String?): String =
        value.orEmpty().trim().lowercase(Locale.ROOT)

    private fun isBlockedCategorySlug(slug: String): Boolean {
        if (slug.isBlank()) return true
        if (slug in blockedCategorySlugs) return true
        // The substring match blocks more than the set does, for example "boardgame" or
        // "short-videos".
        return slug.contains("movie") || slug.contains("video") || slug.contains("game")
    }

    internal data class ComicSetting(
        val imgHost: String = "",
        val mainWebHost: String = "",
    )

    internal fun JsonObject.getAsJsonArrayOrEmpty(key: String): JsonArray {
        val value = get(key)
        return if (value != null && value.isJsonArray) value.asJsonArray else JsonArray()
    }

    private fun JsonObject.getAsJsonObjectOrNull(key: String): JsonObject? {
        val value = get(key)
        return if (value != null && value.isJsonObject) value.asJsonObject else null
    }

    internal fun JsonObject.getStringOrEmpty(vararg keys: String): String {
        // The first key whose text is non-blank wins. Objects and arrays are serialized with
        // toString, and the result is trimmed.
        for (key in keys) {
            val value = get(key) ?: continue
            if (value.isJsonNull) continue
            val text = if (value.isJsonPrimitive) value.asString else value.toString()
            if (text.isNotBlank()) return text.trim()
        }
        return ""
    }

    internal fun JsonObject.getIntOrDefault(key: String, default: Int = 0): Int =
        parseIntOrNull(get(key)) ?: default

    internal fun JsonObject.getLongOrDefault(key: String, default: Long = 0L): Long =
        parseLongOrNull(get(key)) ?: default

    private fun JsonObject.getLongOrNull(key: String): Long? =
        parseLongOrNull(get(key))

    private fun parseIntOrNull(element: JsonElement?): Int? {
        if (element == null || element.isJsonNull) return null
        if (!element.isJsonPrimitive) return null
        val primitive = element.asJsonPrimitive
        return when {
            // If asInt throws, the result is null. Booleans become 1 or 0, and strings are trimmed
            // before parsing, so " 42 " gives 42 but "4.5" gives null.
            primitive.isNumber -> runCatching { primitive.asInt }.getOrNull()
            primitive.isBoolean -> if (primitive.asBoolean) 1 else 0
            primitive.isString -> primitive.asString.trim().toIntOrNull()
            else -> null
        }
    }

    private fun parseLongOrNull(element: JsonElement?): Long? {
        if (element == null || element.isJsonNull) return null
        if (!element.isJsonPrimitive) return null
        val primitive = element.asJsonPrimitive
        return when {
            // Follows the same rules as parseIntOrNull, but reads a Long.
            primitive.isNumber -> runCatching { primitive.asLong }.getOrNull()
            primitive.isBoolean -> if (primitive.asBoolean) 1L else 0L
            primitive.isString -> primitive.asString.trim().toLongOrNull()
            else -> null
        }
    }

    internal fun JsonElement.asStringOrEmpty(): String =
        if (isJsonNull) "" else asString

    // 以下与同名扩展相同，供对象外以普通函数形式调用（如 fetchWorkDetailOnIo）。
    @JvmName("getAsJsonArrayOrEmptyOf")
    internal fun getAsJsonArrayOrEmpty(obj: JsonObject, key: String): JsonArray = obj.getAsJsonArrayOrEmpty(key)

    /**
     * JvmName gives each wrapper its own JVM name. Without it, the wrapper and the extension would
     * compile to the same JVM signature, since the receiver becomes the first parameter, and the
     * names would clash.
     */
    @JvmName("getStringOrEmptyOf")
    internal fun getStringOrEmpty(obj: JsonObject, vararg keys: String): String = obj.getStringOrEmpty(*keys)

    @JvmName("getIntOrDefaultOf")
    internal fun getIntOrDefault(obj: JsonObject, key: String, default: Int = 0): Int = obj.getIntOrDefault(key, default)

    @JvmName("getLongOrDefaultOf")
    internal fun getLongOrDefault(obj: JsonObject, key: String, default: Long = 0L): Long =
        obj.getLongOrDefault(key, default)

    @JvmName("asStringOrEmptyOf")
    internal fun asStringOrEmpty(element: JsonElement): String = element.asStringOrEmpty()
}
