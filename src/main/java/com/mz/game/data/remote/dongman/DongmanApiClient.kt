/*
 * Wraps one remote video API behind suspend calls for channels, search, listings, details, play
 * sources, danmaku and comments. Each public method runs on the IO dispatcher, calls ensureReady,
 * and builds a query map or plain JSON body. It then goes through signedGet or signedPost, which
 * add fresh signature headers, run a blocking OkHttp call and pass the raw text to
 * decryptBusiness. decryptBusiness returns the business object either as plain JSON or after
 * decryption, and the private parse functions turn its "data" element into model objects. They
 * lean on lenient strOr/intOr/longOr/boolOr helpers, so missing or odd fields become defaults
 * instead of exceptions.
 */
package com.mz.game.data.remote.dongman

import android.content.Context
import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mz.game.data.remote.MzOkHttp
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 动漫接口客户端：签名请求、响应解密与业务数据解析。
 */
object DongmanApiClient {

    private const val TAG = "DongmanPlay"

    // 内置默认频道
    val defaultChannels: List<DongmanChannel> = listOf(
        DongmanChannel(20, "", 1),
        DongmanChannel(21, "", 2),
        DongmanChannel(22, "", 3),
        DongmanChannel(23, "", 4),
        DongmanChannel(25, "", 5),
        DongmanChannel(32, "", 6),
        DongmanChannel(26, "", 30),
        DongmanChannel(27, "", 100)
    )

    /**
     * Equals the id of the first entry in defaultChannels.
     */
    const val CHANNEL_JAPANESE = 20
    /**
     * Equals the id of the second entry in defaultChannels.
     */
    const val CHANNEL_CHINESE = 21

    /**
     * One client shared by signedGet and signedPost, built from MzOkHttp.baseBuilder() with longer
     * connect, read and write timeouts.
     */
    private val httpClient: OkHttpClient = MzOkHttp.baseBuilder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    // === 公开 API ===

    suspend fun ensureReady(context: Context) {
        // Every public method awaits this before building a request, because the request builders
        // read the device id and DongmanConfig.API_HOST.
        DongmanConfig.deviceId(context)
        DongmanHostResolver.ensureApiHost(context)
    }

    /** GET /app/channel/?top-level=true；结果为空时回落内置默认。 */
    suspend fun fetchTopLevelChannels(context: Context): List<DongmanChannel> = withContext(Dispatchers.IO) {
        ensureReady(context)
        val query = mapOf("top-level" to true)
        val root = signedGet(context, "/app/channel/", query)
        val parsed = parseChannels(root)
        // Falls back only when parsing yields nothing (no data, no array, or no usable entries);
        // HTTP or business errors still throw out of signedGet.
        if (parsed.isEmpty()) defaultChannels else parsed
    }

    /** GET /app/video/search?key=&page=&limit= */
    suspend fun search(context: Context, key: String, page: Int = 1, limit: Int = 20): DongmanVideoPage =
        withContext(Dispatchers.IO) {
            ensureReady(context)
            // Values go through toString() when added to the URL, so the Int page and limit are
            // sent as decimal text and the key is sent trimmed.
            val query = mapOf("key" to key.trim(), "page" to page, "limit" to limit)
            val root = signedGet(context, "/app/video/search", query)
            // page and limit are copied from the arguments into the result, not read back from the
            // response; only total comes from the server.
            parseVideoPage(root, page = page, limit = limit)
        }

    /** GET /app/video/list?channel=&sort=&limit=&page= */
    suspend fun list(
        context: Context,
        channel: Int,
        page: Int = 1,
        limit: Int = 20,
        sort: String = "weight",
    ): DongmanVideoPage = withContext(Dispatchers.IO) {
        ensureReady(context)
        val query = mapOf("channel" to channel, "sort" to sort, "limit" to limit, "page" to page)
        val root = signedGet(context, "/app/video/list", query)
        parseVideoPage(root, page = page, limit = limit)
    }

    /** GET /app/video/detail */
    suspend fun detail(context: Context, id: Long): DongmanVideoDetail = withContext(Dispatchers.IO) {
        ensureReady(context)
        val query = mapOf("" to id)
        val root = signedGet(context, "/app/video/detail", query)
        // fallbackId is used as the detail id when the response object carries no parsable id.
        parseDetail(root, fallbackId = id)
    }

    /**
     * POST /app/video/play
     * @param adBodyJson 加密前的请求 body；空白时发 `"{}"`。
     */
    suspend fun play(
        context: Context,
        id: Long,
        play: String,
        part: String,
        adBodyJson: String = "{}",
    ): List<DongmanPlaySource> = withContext(Dispatchers.IO) {
        ensureReady(context)
        Log.i(TAG, "play POST id=$id play=$play part=$part")
        val query = mapOf("" to id, "play" to play, "part" to part)
        // A blank adBodyJson becomes "{}" here, and signedPost applies the same rule again, so the
        // encrypted body is never empty.
        val root = signedPost(context, "/app/video/play", query, adBodyJson.ifBlank { "{}" })
        val parsed = parsePlaySources(root)
        Log.i(
            TAG,
            "play parsed sources=${parsed.size} ${parsed.map { it.url }}",
        )
        parsed
    }

    // === 弹幕 / 评论 ===

    /** GET /app/danmu */
    suspend fun fetchDanmaku(
        context: Context,
        vid: Long,
        play: String,
        part: String,
        startTimePointMs: Long,
        endTimePointMs: Long,
    ): DongmanDanmakuPage = withContext(Dispatchers.IO) {
        ensureReady(context)
        val query = mapOf(
            "" to vid,
            "play" to play,
            "part" to part,
            "start_time_point" to startTimePointMs,
            "end_time_point" to endTimePointMs,
        )
        val root = signedGet(context, "/app/danmu", query)
        parseDanmakuPage(root)
    }

    /** POST /app/danmu/ */
    suspend fun sendDanmaku(
        context: Context,
        vid: Long,
        play: String,
        part: String,
        text: String,
        timePointMs: Long,
        colorArgb: Int = 0xFFFFFFFF.toInt(),
    ) = withContext(Dispatchers.IO) {
        ensureReady(context)
        // The content is itself serialised JSON, and parseDanmakuContent reverses this when
        // reading. The mask sends the colour as unsigned: the default 0xFFFFFFFF.toInt() is -1,
        // and -1L and 0xFFFFFFFFL gives 4294967295.
        val contentMap = JSONObject()
            .put("content", text)
            .put("color", colorArgb.toLong() and 0xFFFFFFFFL)
            .toString()
        // contentMap is put as a string, so the server receives the inner object as an escaped
        // JSON string, not a nested object.
        val body = JSONObject()
            .put("", vid)
            .put("play", play)
            .put("part", part)
            .put("content", contentMap)
            .put("time_point", timePointMs)
            .toString()
        // The decoded reply is discarded; failures surface only as exceptions from signedPost or
        // decryptBusiness.
        signedPost(context, "/app/danmu/", emptyMap(), body)
        // Makes the lambda, and so the function, return Unit instead of the JsonObject from
        // signedPost.
        Unit
    }

    /** GET /app/vod_comment/getlist */
    suspend fun fetchComments(
        context: Context,
        vid: Long,
        page: Int = 1,
        limit: Int = 20,
    ): DongmanCommentPage = withContext(Dispatchers.IO) {
        ensureReady(context)
        val query = mapOf("" to vid, "page" to page, "limit" to limit)
        val root = signedGet(context, "/app/vod_comment/getlist", query)
        parseCommentPage(root)
    }

    /** POST /app/vod_comment/create */
    suspend fun createComment(
        context: Context,
        vid: Long,
        text: String,
        lastId: Long? = null,
    ) = withContext(Dispatchers.IO) {
        ensureReady(context)
        val body = JSONObject().apply {
            put("", vid)
            put("comments", text)
            // last_id is sent only for a positive value; null, 0 and negative ids leave the field
            // out.
            if (lastId != null && lastId > 0) put("last_id", lastId)
        }.toString()
        signedPost(context, "/app/vod_comment/create", emptyMap(), body)
        Unit
    }

    /**
     * POST /app/vod_comment/likes
     * @param like true=点赞 false=取消
     */
    suspend fun likeComment(context: Context, vid: Long, commentId: Long, like: Boolean = true) =
        withContext(Dispatchers.IO) {
            ensureReady(context)
            val body = JSONObject()
                .put("", vid)
                .put("", commentId)
                .put("like", if (like) 1 else 0)
                .toString()
            signedPost(context, "/app/vod_comment/likes", emptyMap(), body)
            Unit
        }

    // === HTTP ===

    private fun signedGet(context: Context, path: String, query: Map<String, Any>): JsonObject {
        val fullPath = DongmanConfig.API_HOST.trimEnd(*charArrayOf()) + path
        // addQueryParameter percent-encodes each key and value, so search text with spaces or
        // symbols needs no manual escaping.
        val url = fullPath.toHttpUrl()
            .newBuilder().apply {
                query.forEach { (k, v) -> addQueryParameter(k, v.toString()) }
            }.build()
        // Signing happens per call, so each request gets its own timestamp, nonce and
        // Authentication value.
        val headers = DongmanSigner.signRequest(DongmanConfig.deviceId(context))
        val req = Request.Builder()
            .url(url)
            .get()
            .header("APPID", "")
            .header("", headers.ts.toString())
            .header("Authentication", headers.authentication)
            .header("x-version", "")
            .header("", "2")
            .header("nonce", headers.nonce)
            .header("User-Agent", "Dart/3.6 (dart:io)")
            .build()

        // execute() blocks the calling thread, which is why every public caller wraps the work in
        // withContext(Dispatchers.IO); use closes the response even when decryptBusiness throws.
        httpClient.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty().trim()
            // A non-2xx status fails here only when the body is blank. An error reply with a body
            // still goes to decryptBusiness, so a business message and code can reach the caller.
            if (!resp.isSuccessful && raw.isBlank()) error("HTTP ${resp.code}")
            return decryptBusiness(raw, fullPath)
        }
    }

    /**
     * 加密 POST。独立签名 + body 是 JSON 字符串（`"cipher"` 带双引号）。
     */
    private fun signedPost(
        context: Context,
        path: String,
        query: Map<String, Any>,
        bodyPlain: String,
    ): JsonObject {
        val fullPath = DongmanConfig.API_HOST.trimEnd(*charArrayOf()) + path
        val url = fullPath.toHttpUrl()
            .newBuilder().apply {
                query.forEach { (k, v) -> addQueryParameter(k, v.toString()) }
            }.build()
        val safePlain = bodyPlain.ifBlank { "{}" }
        // Encryption runs on the plain body before signing; the '.' check is the same shape test
        // that decryptBusiness and extractCipher use to recognise ciphertext.
        val cipher = DongmanSigner.apiEncrypt(safePlain)
        if (cipher.isEmpty() || !cipher.contains('.')) {
            error("api_encrypt 产出异常 cipher_len=${cipher.length}")
        }
        // cipher sent as a quoted JSON string literal
        val body = JSONObject.quote(cipher)
        val headers = DongmanSigner.signRequest(DongmanConfig.deviceId(context))
        val req = Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/json".toMediaType()))
            .header("APPID", "")
            .header("", headers.ts.toString())
            .header("Authentication", headers.authentication)
            .header("x-version", "")
            .header("", "2")
            .header("nonce", headers.nonce)
            .header("User-Agent", "Dart/3.6 (dart:io)")
            .build()
        // Response handling matches signedGet: fail on a blank error body, otherwise decode
        // through decryptBusiness.
        httpClient.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty().trim()
            if (!resp.isSuccessful && raw.isBlank()) error("HTTP ${resp.code}")
            return decryptBusiness(raw, fullPath)
        }
    }

    /** 解 `api_decrypt`；失败时报可读原因，不静默回退到明文路径。 */
    private fun decryptBusiness(rawText: String, decryptPath: String): JsonObject {
        // A reply that is a quoted JSON string, such as "abc.def" with its quotes, is unwrapped to
        // abc.def by parsing it as a JSON string. Text beginning with a quote followed by { is
        // left untouched.
        val stripped = run {
            val t = rawText.trim()
            if (t.length >= 2 && t.startsWith('"') && t.endsWith('"') && !t.startsWith("\"{")) {
                runCatching { JsonParser.parseString(t).asString }
                    .getOrElse { t.trim(*charArrayOf()) }
            } else t
        }

        // 1) data 已是明文业务包
        parsePlainBusiness(stripped)?.let { return it }

        // 2) 全响应为密文字符串
        extractCipher(stripped)?.let { cipher ->
            if (cipher.contains('.')) {
                // Only a failing apiDecryptUtf8 is rewrapped with the path. Result.map does not
                // catch, so "not business JSON" and business-code errors from parsePlainBusiness
                // propagate unchanged.
                return runCatching { DongmanSigner.apiDecryptUtf8(cipher) }
                    .map { plain ->
                        parsePlainBusiness(plain)
                            ?: error("解密后非业务 JSON: ${plain.take(120)}")
                    }
                    .getOrElse { throw IllegalStateException("api_decrypt 失败 (path=$decryptPath): ${it.message}") }
            }
        }

        // Reached when no cipher can be extracted, or when the extracted candidate has no '.'.
        throw IllegalStateException("无法解析响应: ${rawText.take(200)}")
    }

    /** 业务包：code=20000 / message / data；区分「已解密 message」与密文 data。 */
    private fun parsePlainBusiness(text: String): JsonObject? {
        // Returns null for blank text, text that is not a JSON object, and objects with none of
        // code, message, msg or data; decryptBusiness treats null as "try the cipher path".
        if (text.isBlank()) return null
        val obj = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return null
        if (!obj.has("code") && !obj.has("message") && !obj.has("msg") && !obj.has("data")) return null

        val data = obj.get("data")
        if (data != null && data.isJsonPrimitive) {
            val s = data.asString
            // A data string longer than 40 characters that contains '.' is treated as still
            // encrypted. Returning null sends the whole text on to extractCipher.
            if (s.length > 40 && s.contains('.')) return null //  data 仍是密文 → 交给 api_decrypt
        }

        // A missing or non-primitive code counts as success; only a primitive code other than
        // 20000 or 200 is rejected.
        val code = obj.get("code")?.takeIf { it.isJsonPrimitive }?.asInt
        if (code != null && code != 20_000 && code != 200) {
            // The error text prefers message, then msg, then the code itself. For example
            // {"code":40001,"message":"x"} throws "x (40001)".
            val msg = obj.get("message")?.asString
                ?: obj.get("msg")?.asString
                ?: "$code"
            throw IllegalStateException("$msg ($code)")
        }
        return obj
    }

    private fun extractCipher(text: String): String? {
        if (text.isBlank()) return null
        // Bare text that contains '.' and does not start with { or [ is taken whole as the cipher,
        // with no length check.
        if (text.contains('.') && !text.trimStart().startsWith("{") && !text.trimStart().startsWith("[")) {
            return text.trim().trim(*charArrayOf())
        }
        // For JSON, the cipher is the string data of an object or a string primitive, in both
        // cases only when longer than 40 characters. decryptBusiness still requires a '.' before
        // decrypting.
        return runCatching {
            val el = JsonParser.parseString(text)
            when {
                el.isJsonObject -> el.asJsonObject.get("data")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.takeIf { it.length > 40 }
                el.isJsonPrimitive -> el.asString.takeIf { it.length > 40 }
                else -> null
            }
        }.getOrElse {
            // Unparsable text is accepted as cipher only when it is longer than 40 characters and
            // contains '.'.
            text.trim().trim(*charArrayOf()).takeIf { c -> c.length > 40 && c.contains('.') }
        }
    }

    // === 解析 ===

    private fun parseChannels(root: JsonObject): List<DongmanChannel> {
        // The channel array may be data itself or sit under data, list or items inside a data
        // object; any other shape yields an empty list.
        val data = root.get("data") ?: return emptyList()
        val list = when {
            data.isJsonArray -> data.asJsonArray
            data.isJsonObject -> (data.asJsonObject.get("data")
                ?: data.asJsonObject.get("list")
                ?: data.asJsonObject.get("items"))?.takeIf { it.isJsonArray }?.asJsonArray
            else -> null
        } ?: return emptyList()
        return list.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            // Entries without a parsable integer id or a non-blank name are dropped. weight falls
            // back to the id, and the result is ordered by id, not by weight.
            val oid = o.intOr("") ?: return@mapNotNull null
            val name = o.strOr("name") ?: return@mapNotNull null
            if (name.isBlank()) null else DongmanChannel(
                id = oid,
                name = name,
                weight = o.intOr("") ?: oid,
            )
        }.sortedBy { it.id }
    }

    /**
     * Accepts three shapes: an array of items (total stays 0), an object wrapping an array under
     * list, items, rows or data with total or count, or a single object parsed as one item.
     */
    private fun parseVideoPage(root: JsonObject, page: Int, limit: Int): DongmanVideoPage {
        val data = root.get("data")
        val items = mutableListOf<DongmanVideoItem>()
        var total = 0
        when {
            data == null || data.isJsonNull -> Unit
            // return@forEach skips only elements that parseVideoItem rejects; the loop continues
            // with the next element.
            data.isJsonArray -> data.asJsonArray.forEach { items.add(parseVideoItem(it) ?: return@forEach) }
            data.isJsonObject -> {
                val o = data.asJsonObject
                total = o.intOr("total")
                    ?: o.intOr("count")
                    ?: 0
                val listEl = o.get("list") ?: o.get("items") ?: o.get("rows") ?: o.get("data")
                when {
                    listEl != null && listEl.isJsonArray -> listEl.asJsonArray.forEach {
                        parseVideoItem(it)?.let(items::add)
                    }
                    else -> parseVideoItem(data)?.let(items::add)
                }
            }
        }
        return DongmanVideoPage(items = items, page = page, limit = limit, total = total)
    }

    private fun parseVideoItem(el: JsonElement): DongmanVideoItem? {
        if (!el.isJsonObject) return null
        val o = el.asJsonObject
        // An item needs a parsable long id; every other field falls back through alternative keys
        // and ends at an empty string or 0.
        val id = o.longOr("") ?: return null
        return DongmanVideoItem(
            id = id,
            cid = o.intOr("") ?: 0,
            name = o.strOr("name")
                ?: o.strOr("")
                ?: o.strOr("title")
                ?: "",
            pic = o.strOr("")
                ?: o.strOr("")
                ?: o.strOr("cover")
                ?: "",
            year = o.strOr("year") ?: "",
            type = o.strOr("type") ?: "",
            continu = o.strOr("continu") ?: o.strOr("remarks") ?: "",
            hits = o.strOr("hits") ?: "",
        )
    }

    private fun parseDetail(root: JsonObject, fallbackId: Long): DongmanVideoDetail {
        val data = root.get("data")
        // Uses the data object, else the first element of a data array (which must be an object or
        // asJsonObject throws), else the root itself.
        val obj: JsonObject = when {
            data != null && data.isJsonObject -> data.asJsonObject
            data != null && data.isJsonArray && data.asJsonArray.size() > 0 -> data.asJsonArray[0].asJsonObject
            else -> root
        }
        val id = obj.longOr("") ?: fallbackId
        val partsEl = obj.get("parts")
        val parts = mutableListOf<DongmanPart>()
        if (partsEl != null && partsEl.isJsonArray) {
            for (p in partsEl.asJsonArray) {
                if (!p.isJsonObject) continue
                val po = p.asJsonObject
                // A parts entry without a play name is skipped entirely, whatever its part value.
                val playName = po.strOr("play") ?: continue
                val playZh = po.strOr("play_zh") ?: ""
                val partElement = po.get("part")
                // A null or missing part gives one entry with an empty episode. An array gives one
                // entry per non-empty trimmed primitive, so ["1"," ","2"] gives "1" and "2". A
                // lone primitive is kept untrimmed.
                if (partElement == null || partElement.isJsonNull) {
                    parts.add(DongmanPart(play = playName, playZh = playZh, part = ""))
                } else if (partElement.isJsonArray) {
                    partElement.asJsonArray.forEach {
                        if (it.isJsonPrimitive) {
                            val episode = it.asString.trim()
                            if (episode.isNotEmpty()) {
                                parts.add(DongmanPart(play = playName, playZh = playZh, part = episode))
                            }
                        }
                    }
                } else if (partElement.isJsonPrimitive) {
                    parts.add(
                        DongmanPart(
                            play = playName,
                            playZh = playZh,
                            part = partElement.asString,
                        ),
                    )
                }
            }
        }
        return DongmanVideoDetail(
            id = id,
            name = obj.strOr("name") ?: obj.strOr("") ?: obj.strOr("title") ?: "",
            pic = obj.strOr("") ?: obj.strOr("") ?: "",
            year = obj.strOr("year") ?: "",
            area = obj.strOr("area") ?: obj.strOr("region") ?: "",
            score = obj.strOr("score") ?: obj.strOr("rating") ?: "",
            commentCount = obj.intOr("comment_count")
                ?: obj.intOr("comments")
                ?: 0,
            type = obj.strOr("type") ?: "",
            continu = obj.strOr("continu") ?: "",
            content = obj.strOr("content") ?: obj.strOr("des") ?: obj.strOr("blurb") ?: "",
            parts = parts,
        )
    }

    private fun parseDanmakuPage(root: JsonObject): DongmanDanmakuPage {
        // A missing or non-object data gives an empty page; a missing items array keeps only
        // total.
        val data = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: return DongmanDanmakuPage()
        val total = data.intOr("total") ?: 0
        val itemsEl = data.get("items")
        if (itemsEl == null || !itemsEl.isJsonArray) return DongmanDanmakuPage(total = total)
        val items = itemsEl.asJsonArray.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            // Rows need an id, and rows whose decoded text is blank are dropped; uid and
            // time_point default to 0.
            val id = o.longOr("") ?: return@mapNotNull null
            val raw = o.strOr("content") ?: ""
            val (text, color) = parseDanmakuContent(raw)
            if (text.isBlank()) return@mapNotNull null
            DongmanDanmakuItem(
                id = id,
                uid = o.longOr("uid") ?: 0L,
                timePointMs = o.longOr("time_point") ?: 0L,
                text = text,
                colorArgb = color,
            )
        }
        return DongmanDanmakuPage(total = total, items = items)
    }

    /** content 为 JSON {"content","color"}；兼容纯文本。 */
    private fun parseDanmakuContent(raw: String): Pair<String, Int> {
        // Blank content yields empty text with opaque white (-1). The danmaku mapper then drops
        // that row.
        if (raw.isBlank()) return "" to 0xFFFFFFFF.toInt()
        return runCatching {
            // Plain text that does not parse as a JSON object fails asJsonObject and falls back to
            // the raw text in white. A JSON object without content keeps the whole raw string as
            // text.
            val o = JsonParser.parseString(raw).asJsonObject
            val text = o.strOr("content") ?: raw
            // toInt() undoes the unsigned masking in sendDanmaku: 4294967295 becomes -1 again.
            val colorInt = o.longOr("color")?.toInt() ?: 0xFFFFFFFF.toInt()
            text to colorInt
        }.getOrElse { raw to 0xFFFFFFFF.toInt() }
    }

    private fun parseCommentPage(root: JsonObject): DongmanCommentPage {
        // Same envelope rules as danmaku: data must be an object and items an array, otherwise an
        // empty or total-only page.
        val data = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: return DongmanCommentPage()
        val total = data.intOr("total") ?: 0
        val itemsEl = data.get("items")
        if (itemsEl == null || !itemsEl.isJsonArray) return DongmanCommentPage(total = total)
        val items = itemsEl.asJsonArray.mapNotNull { parseCommentItem(it) }
        return DongmanCommentPage(total = total, items = items)
    }

    private fun parseCommentItem(el: JsonElement): DongmanCommentItem? {
        if (!el.isJsonObject) return null
        val o = el.asJsonObject
        // Comments without an id are dropped, and children are parsed recursively with the same
        // rule, so a reply tree keeps only identifiable nodes.
        val id = o.longOr("") ?: return null
        val childEl = o.get("children")
        val children = if (childEl != null && childEl.isJsonArray) {
            childEl.asJsonArray.mapNotNull { parseCommentItem(it) }
        } else emptyList()
        return DongmanCommentItem(
            id = id,
            createdAt = o.strOr("created_at") ?: "",
            uid = o.longOr("uid") ?: 0L,
            avatar = o.strOr("") ?: o.strOr("") ?: "",
            userName = o.strOr("uname") ?: "",
            content = o.strOr("comments") ?: "",
            hits = o.intOr("hits") ?: 0,
            isLiked = run {
                // boolOr covers true, nonzero numbers, "true" and "1". The intOr fallback also
                // catches numeric strings like "2", which boolOr rejects.
                if (o.boolOr("islike")) true
                else (o.intOr("islike") ?: 0) != 0
            },
            isTop = run {
                if (o.boolOr("istop")) true
                else (o.intOr("istop") ?: 0) != 0
            },
            childrenTotal = o.intOr("children_total") ?: children.size,
            children = children,
        )
    }

    private fun parsePlaySources(root: JsonObject): List<DongmanPlaySource> {
        // The source array may be data itself or data.list / data.items; entries without a
        // non-blank url are dropped.
        val data = root.get("data") ?: return emptyList()
        val list = when {
            data.isJsonArray -> data.asJsonArray
            data.isJsonObject -> (data.asJsonObject.get("list")
                ?: data.asJsonObject.get("items"))?.takeIf { it.isJsonArray }?.asJsonArray
            else -> null
        } ?: return emptyList()
        return list.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            val url = o.strOr("url") ?: return@mapNotNull null
            DongmanPlaySource(
                play = o.strOr("play") ?: "",
                playZh = o.strOr("play_zh") ?: "",
                part = o.strOr("part") ?: "",
                url = url,
                parse = o.strOr("parse") ?: "",
            )
        }
    }

    /**
     * Blank strings count as missing, so the ?: chains at call sites move on to the next key.
     * Number and boolean primitives come back as their text, and objects or arrays give null.
     */
    private fun com.google.gson.JsonObject.strOr(key: String): String? {
        val el = get(key) ?: return null
        if (el.isJsonNull) return null
        if (el.isJsonPrimitive && el.asString.isNotBlank()) return el.asString
        return null
    }

    /**
     * Numbers are read with asInt, and strings only when toIntOrNull accepts them: "12" gives 12,
     * "12.0" gives null. Any exception becomes null.
     */
    private fun com.google.gson.JsonObject.intOr(key: String): Int? {
        val el = get(key) ?: return null
        return runCatching {
            when {
                el.isJsonNull -> null
                el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asInt
                el.isJsonPrimitive -> el.asString.toIntOrNull()
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Returns false for a missing key, null, 0, and any string other than "true" (any case) or
     * "1"; exceptions also give false.
     */
    private fun com.google.gson.JsonObject.boolOr(key: String): Boolean {
        val el = get(key) ?: return false
        return runCatching {
            when {
                el.isJsonNull -> false
                el.isJsonPrimitive && el.asJsonPrimitive.isBoolean -> el.asBoolean
                el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asInt != 0
                el.isJsonPrimitive && el.asJsonPrimitive.isString ->
                    el.asString.equals("true", ignoreCase = true) || el.asString == "1"
                else -> false
            }
        }.getOrDefault(false)
    }

    /**
     * Same rules as intOr but for Long, so ids beyond Int range, such as "5000000000", still
     * parse.
     */
    private fun com.google.gson.JsonObject.longOr(key: String): Long? {
        val el = get(key) ?: return null
        return runCatching {
            when {
                el.isJsonNull -> null
                el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asLong
                el.isJsonPrimitive -> el.asString.toLongOrNull()
                else -> null
            }
        }.getOrNull()
    }
}
