/*
 * Turns a play source into a list of named, playable URLs. resolve(DongmanPlaySource) first tries
 * the source's Lua parse rule and falls back to resolve(String). That path builds its request
 * through buildJxRequest, calls the parse service synchronously and joins each returned domain and
 * address. Each result then widens through expandUrlRewriteCandidates, and m3u8 links are signed.
 * Apart from fixed host tables and one OkHttp client, the object keeps no state between calls.
 */
package com.mz.game.data.remote.dongman

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mz.game.data.nativeguard.MzGuard
import com.mz.game.data.remote.MzOkHttp
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object DongmanPlayResolve {

    private const val TAG = "DongmanPlayResolve"

    /**
     * Every resolve call shares this client, and execute() below blocks, so callers must stay off
     * the Android main thread.
     */
    private val http: OkHttpClient =
        MzOkHttp.baseBuilder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()

    /** 默认解析服务端点，末尾直接拼接 md5 */
    const val DEFAULT_API_ENDPOINT: String = "http://new.jx.dokiapp.tech/?md5="

    /** 精确域名替换 */
    private val urlRewriteExact: LinkedHashMap<String, String> =
        linkedMapOf(
            "play.ddmm.hzhcbkj.cn" to "xn--7dvp0pvu9a.online",
            "new.ddmm.hzhcbkj.cn" to "xn--7dvp0pvu9a.online",
            "bdmov.a.yximgs.com" to "v4-kling.kechuangai.com",
        )

    /**
     * No URL containing one of these hosts (in any case) is emitted, and an exact rewrite that
     * targets one of them is skipped.
     */
    private val deadRewriteHosts: Set<String> =
        setOf("dasndsb.xn--vhqr42drhf5k7b.com")

    /**
     * Each suffix replaces -kefu.douyinvod.com to make one extra candidate; the empty-result
     * fallback picks just one at random.
     */
    private val douyinVodRandomSuffixes: List<String> =
        listOf(
            "-life-video.douyinvod.com",
            "-dx.douyinvod.com",
            "-lite-wha.douyinvod.com",
            "-default.douyinvod.com",
            "-flow.douyinvod.com",
        )

    private val klingDomains: List<String> =
        listOf("v4-kling.kechuangai.com")

    private val snsVideoDomains: List<String> =
        listOf(
            "sns-video-bd.xhscdn.com",
            "sns-video-hw.xhscdn.com",
            "sns-video-hs.xhscdn.com",
        )

    /**
     * One playable entry whose url has already been rewritten and, for m3u8 links, signed.
     */
    data class PlayAddr(
        val name: String,
        val url: String,
        val headers: Map<String, String> = mapOf("User-Agent" to ""),
    )

    /**
     * A blank URL gives an empty list. The Lua result is used only when it succeeds and is
     * non-empty; otherwise the trimmed URL goes to the network path, whose exceptions reach the
     * caller.
     */
    fun resolve(source: DongmanPlaySource): List<PlayAddr> {
        val url = source.url.trim()
        if (url.isEmpty()) return emptyList()

        val parseRule = source.parse.trim()
        if (parseRule.isNotEmpty()) {
            val luaResult = runCatching { DongmanLuaPlayParser.parse(parseRule, url) }
            if (luaResult.isSuccess) {
                val addrs = luaResult.getOrThrow()
                if (addrs.isNotEmpty()) {
                    Log.i(TAG, "lua parse ok source=$url count=${addrs.size}")
                    return addrs
                }
                Log.w(TAG, "lua parse empty, fallback kotlin source=$url")
            } else {
                val err = luaResult.exceptionOrNull()
                if (err != null) {
                    Log.w(TAG, "lua parse failed, fallback kotlin source=$url: ${err.message}")
                }
            }
        }

        return resolve(url)
    }

    fun resolve(sourceUrl: String): List<PlayAddr> {
        val (jxUrl, jxHeaders) = buildJxRequest(sourceUrl)
        val request = Request.Builder().url(jxUrl).get().apply {
            jxHeaders.forEach { (k, v) -> header(k, v) }
        }.build()
        // use closes the response even when parsing throws; a malformed body or a non-object root
        // throws from JsonParser.
        http.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            val root = JsonParser.parseString(body).asJsonObject
            val code = root.get("code")?.asInt
            // A missing code counts as success; otherwise only 0, 200 and 20000 pass, and the
            // whole body goes into the exception.
            if (code != null && code != 0 && code != 200 && code != 20000) {
                throw IllegalStateException("jx failed: $body")
            }
            val data = root.getAsJsonObject("data") ?: return emptyList()
            val playAddrArr = data.getAsJsonArray("playAddr") ?: return emptyList()
            val out = ArrayList<PlayAddr>()
            for (el in playAddrArr) {
                if (!el.isJsonObject) continue
                val o = el.asJsonObject
                val domain = optString(o, "m3u8FileDomain").let(MzGuard::dongmanDecryptUrlField)
                val addr = optString(o, "addr").let(MzGuard::dongmanDecryptUrlField)
                // Both fields pass through MzGuard first, and an entry with either one blank
                // afterwards is dropped.
                if (domain.isBlank() || addr.isBlank()) continue
                val joined =
                    buildString {
                        append(domain.trimEnd('/'))
                        if (!addr.startsWith("/")) append('/')
                        append(addr)
                    }
                // Drops results that are not absolute http(s) URLs, such as a domain given without
                // a scheme.
                if (!joined.startsWith("http://") && !joined.startsWith("https://")) continue
                // Takes the first non-blank string of title, name, hd and desc, else default;
                // non-string JSON values count as blank.
                val displayName =
                    optString(o, "title").ifBlank {
                        optString(o, "name").ifBlank {
                            optString(o, "hd").ifBlank { optString(o, "desc").ifBlank { "default" } }
                        }
                    }
                // A domain containing anixx.r2 gets the joined URL plus one fixed extra URL,
                // bypassing the rewrite table.
                val candidateUrls =
                    if (domain.contains("anixx.r2")) {
                        linkedSetOf(
                            joined,
                            "https://sns-music.xhscdn.com/104002e031m0qe7o84s0m6saf3o",
                        )
                    } else {
                        expandUrlRewriteCandidates(joined)
                    }
                // Index 0 keeps the plain name and later candidates get #altN, so a
                // -kefu.douyinvod.com URL yields title, then title#alt1 through title#alt5. Only
                // URLs containing .m3u8 (any case) are signed, and a blank signed result drops
                // that candidate.
                candidateUrls.forEachIndexed { idx, playUrl ->
                    val finalUrl = if (playUrl.contains(".m3u8", ignoreCase = true)) signM3u8Url(playUrl) else playUrl
                    if (finalUrl.isNotBlank()) {
                        val name = if (idx == 0) displayName else "$displayName#alt$idx"
                        out.add(PlayAddr(name = name, url = finalUrl))
                    }
                }
            }
            return out
        }
    }

    /** 返回首个改写候选，无候选时返回原地址 */
    fun applyUrlRewrites(playUrl: String): String {
        return expandUrlRewriteCandidates(playUrl).firstOrNull() ?: playUrl
    }

    /** Kotlin resolve 路径：同一资源输出多个可播放候选 */
    fun expandUrlRewriteCandidates(playUrl: String): LinkedHashSet<String> {
        val out = linkedSetOf<String>()
        if (playUrl.isNotBlank() && !containsDeadHost(playUrl)) {
            out += playUrl
        }

        for ((from, to) in urlRewriteExact) {
            if (!playUrl.contains(from) || to in deadRewriteHosts) continue
            val u = playUrl.replace(from, to)
            if (!containsDeadHost(u)) out += u
        }

        if ("-kefu.douyinvod.com" in playUrl) {
            for (suffix in douyinVodRandomSuffixes) {
                out += playUrl.replace("-kefu.douyinvod.com", suffix)
            }
        }

        if ("hwmov6.a.yximgs.com" in playUrl) {
            for (host in klingDomains) {
                out += playUrl.replace("hwmov6.a.yximgs.com", host)
            }
        }

        if ("sns-video-default.xhscdn.com" in playUrl) {
            for (host in snsVideoDomains) {
                out += playUrl.replace("sns-video-default.xhscdn.com", host)
            }
        }

        // Runs only when nothing survived, meaning the input was blank or held a dead host. It
        // applies every rewrite at once using random picks, and the result is still empty if a
        // dead host remains.
        if (out.isEmpty()) {
            var u = playUrl
            urlRewriteExact.forEach { (from, to) ->
                if (to !in deadRewriteHosts) u = u.replace(from, to)
            }
            if ("-kefu.douyinvod.com" in u) {
                u = u.replace(
                    "-kefu.douyinvod.com",
                    pick(douyinVodRandomSuffixes),
                )
            }
            // Needs no guard, because replace changes nothing when the host is absent.
            u = u.replace("hwmov6.a.yximgs.com", pick(klingDomains))
            if ("sns-video-default.xhscdn.com" in u) {
                u = u.replace(
                    "sns-video-default.xhscdn.com",
                    pick(snsVideoDomains),
                )
            }
            if (!containsDeadHost(u)) out += u
        }

        return out
    }

    private fun containsDeadHost(url: String): Boolean =
        deadRewriteHosts.any { host -> url.contains(host, ignoreCase = true) }

    /**
     * An empty list gives an empty string, and a single option skips the random draw.
     */
    private fun pick(options: List<String>): String {
        if (options.isEmpty()) return ""
        if (options.size == 1) return options[0]
        return options[ThreadLocalRandom.current().nextInt(options.size)]
    }

    /**
     * Returns empty for a missing key, JSON null, an object, an array, a number or a boolean,
     * which is why callers test with isBlank.
     */
    private fun optString(o: JsonObject, key: String): String {
        val el = o.get(key) ?: return ""
        return if (el.isJsonPrimitive && el.asJsonPrimitive.isString) el.asString else ""
    }

    /**
     * Parses the JSON produced by MzGuard. A missing url throws, non-primitive header values are
     * skipped, and the url then passes through applyConfiguredPlayEndpoint.
     */
    fun buildJxRequest(source: String): Pair<String, Map<String, String>> {
        val root = JsonParser.parseString(MzGuard.dongmanBuildJx(source)).asJsonObject
        val url = root.get("url").asString
        val headersObj = root.getAsJsonObject("headers")
        val headers = linkedMapOf<String, String>()
        headersObj?.entrySet()?.forEach { (k, v) ->
            if (v.isJsonPrimitive) headers[k] = v.asString
        }
        val resolvedUrl = applyConfiguredPlayEndpoint(url)
        return resolvedUrl to headers
    }

    /** 应用配置的播放解析端点（DongmanConfig.PLAY_ENDPOINT） */
    internal fun applyConfiguredPlayEndpoint(nativeUrl: String): String {
        val md5Idx = nativeUrl.indexOf("?md5=")
        if (md5Idx >= 0) {
            val md5 = nativeUrl.substring(md5Idx + "?md5=".length)
            val configured = DongmanConfig.PLAY_ENDPOINT.trim()
            if (configured.isNotBlank()) {
                val prefix =
                    if (configured.contains("?md5=")) {
                        configured.substringBefore("?md5=") + "?md5="
                    } else {
                        configured.trimEnd('/') + "?md5="
                    }
                return prefix + md5
            }
        }
        return nativeUrl
    }

    /**
     * Delegates to MzGuard; inside resolve(String) it runs only on candidates containing .m3u8.
     */
    fun signM3u8Url(playUrl: String): String = MzGuard.dongmanSignM3u8(playUrl)
}
