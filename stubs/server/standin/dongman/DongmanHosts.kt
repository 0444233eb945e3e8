// Stand-in for the anime hosts the app's Dongman hub and player reach (names as /api/app/status hands
// them out from seed.json's config.dongman): the anime API (signed requests; POST bodies and `data`
// encrypted with DongmanProtocol; channels, list, search, detail, play sources, danmaku, comments),
// the play-resolve endpoint (`/?md5=` of a source URL → play addresses), and the media host (the
// sources' own pages for Lua parse rules, HLS playlists, MP4 files). Answers are computed from the
// catalogue and the request; the media and play hosts log what they were asked for (host side).
package com.mz.game.standin.dongman

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mz.game.standin.HostHandler
import com.mz.game.standin.HostRegistry
import com.mz.game.standin.Request
import com.mz.game.standin.Response
import com.mz.game.standin.obj
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

object DongmanHosts {
    const val API_HOST = "dongman-api.game-hub.example"
    const val PLAY_HOST = "dongman-play.game-hub.example"
    const val MEDIA_HOST = "dongman-media.game-hub.example"
    private const val OK_CODE = 20000

    /** URLs the anime hosts were asked for, in order (what the device fetched). */
    val fetched = CopyOnWriteArrayList<String>()

    /**
     * The parse rule of the "mzlua" source: it reads the source page through the app's `httpGet`
     * and hands back its address.
     */
    val LUA_PARSE = """
        function parser(url)
          local body = httpGet(url .. "?format=json", {timeout = 10})
          local page = json.decode(body)
          if page == nil or page.url == nil then return "FAIL", "no address" end
          return "OK", json.encode({{name = page.name, url = page.url}})
        end
    """.trimIndent()

    fun register(hosts: HostRegistry) {
        hosts.put(API_HOST, handler = HostHandler(::api))
        hosts.put(PLAY_HOST, handler = HostHandler(::play))
        hosts.put(MEDIA_HOST, handler = HostHandler(::media))
    }

    private class Fail(val code: Int, message: String) : RuntimeException(message)

    // ── anime API ────────────────────────────────────────────────

    private fun api(req: Request): Response {
        fetched += req.url
        if (req.header("authentication").isNullOrBlank() || req.header("nonce").isNullOrBlank()) {
            return Response.json(200, obj("code" to 401, "message" to "签名无效"))
        }
        val cat = DongmanCatalog.get()
        return try {
            val data = synchronized(cat) { route(cat, req) }
            val business = Gson().toJson(obj("code" to OK_CODE, "message" to "success", "data" to data))
            Response.json(200, obj("code" to OK_CODE, "data" to DongmanProtocol.encrypt(business)))
        } catch (e: Fail) {
            Response.json(200, obj("code" to e.code, "message" to e.message))
        }
    }

    private fun route(cat: DongmanCatalog, req: Request): Any? {
        val q = req.query
        val body by lazy { postBody(req) }
        return when (req.method + " " + req.path.trimEnd('/')) {
            "GET /app/channel" -> cat.channels.map { obj("id" to it.id, "name" to it.name, "weight" to it.weight) }
            "GET /app/video/list" -> {
                val channel = q["channel"]?.toIntOrNull() ?: throw Fail(400, "缺少频道")
                val list = cat.videos.filter { it.cid == channel }
                page(if (q["sort"] == "hits") list.sortedByDescending { it.hits } else list.sortedByDescending { it.weight }, q)
            }
            "GET /app/video/search" -> {
                val key = q["key"]?.trim().orEmpty().ifEmpty { throw Fail(400, "请输入关键词") }
                page(cat.videos.filter { it.name.contains(key, true) || it.type.contains(key) || it.content.contains(key) }, q)
            }
            "GET /app/video/detail" -> detail(cat, video(cat, q["id"]))
            "POST /app/video/play" -> {
                val v = video(cat, q["id"])
                val play = q["play"].orEmpty()
                val part = q["part"].orEmpty()
                v.parts.filter { play.isEmpty() || it.play == play }
                    .flatMap { p -> (p.part ?: listOf("")).mapIndexed { i, name -> Triple(p, i, name) } }
                    .filter { it.third == part }
                    .map { (p, i, name) ->
                        obj(
                            "play" to p.play, "play_zh" to p.play_zh, "part" to name,
                            "url" to sourceUrl(v.id, p.play, i), "parse" to if (p.play == "mzlua") LUA_PARSE else "",
                        )
                    }
                    .ifEmpty { throw Fail(404, "剧集不存在") }
            }
            "GET /app/danmu" -> {
                val v = video(cat, q["id"])
                val from = q["start_time_point"]?.toLongOrNull() ?: 0L
                val to = q["end_time_point"]?.toLongOrNull() ?: Long.MAX_VALUE
                val items = cat.danmaku.filter {
                    it.vid == v.id && it.play == q["play"].orEmpty() && it.part == q["part"].orEmpty() && it.time_point >= from && it.time_point < to
                }.sortedBy { it.time_point }
                obj("total" to items.size, "items" to items.map {
                    obj("id" to it.id, "uid" to it.uid, "time_point" to it.time_point,
                        "content" to Gson().toJson(obj("content" to it.content, "color" to it.color)))
                })
            }
            "POST /app/danmu" -> {
                val v = video(cat, body.get("vid")?.asString)
                val content = runCatching { JsonParser.parseString(body.get("content").asString).asJsonObject }.getOrNull()
                val text = content?.get("content")?.asString?.trim().orEmpty().ifEmpty { throw Fail(400, "弹幕内容不能为空") }
                val d = DongmanDanmaku(
                    id = cat.newId(), vid = v.id, play = body.get("play")?.asString.orEmpty(), part = body.get("part")?.asString.orEmpty(),
                    uid = ME_UID, time_point = body.get("time_point")?.asLong ?: 0L, content = text.take(60),
                    color = content?.get("color")?.asLong ?: 0xFFFFFF,
                )
                cat.danmaku += d
                obj("id" to d.id)
            }
            "GET /app/vod_comment/getlist" -> {
                val v = video(cat, q["vid"])
                val top = cat.comments.filter { it.vid == v.id && it.parent == 0L }
                    .sortedWith(compareByDescending<DongmanComment> { it.istop }.thenByDescending { it.created_at }.thenByDescending { it.id })
                val limit = (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
                val pageNo = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
                obj("total" to top.size, "items" to top.drop((pageNo - 1) * limit).take(limit).map { c ->
                    val children = cat.comments.filter { it.parent == c.id }.sortedBy { it.id }
                    comment(cat, c) + obj("children_total" to children.size, "children" to children.map { comment(cat, it) })
                })
            }
            "POST /app/vod_comment/create" -> {
                val v = video(cat, body.get("vid")?.asString)
                val text = body.get("comments")?.asString?.trim().orEmpty().ifEmpty { throw Fail(400, "评论内容不能为空") }
                val parent = body.get("last_id")?.asLong?.takeIf { id -> cat.comments.any { it.id == id && it.vid == v.id && it.parent == 0L } } ?: 0L
                val c = DongmanComment(
                    id = cat.newId(), vid = v.id, uid = ME_UID, uname = "我", comments = text.take(500),
                    created_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date()), parent = parent,
                )
                cat.comments += c
                obj("id" to c.id)
            }
            "POST /app/vod_comment/likes" -> {
                val id = body.get("comment_id")?.asLong
                val c = cat.comments.firstOrNull { it.id == id } ?: throw Fail(404, "评论不存在")
                val like = body.get("like")?.asInt == 1
                if (like && cat.likedComments.add(c.id)) c.hits++
                if (!like && cat.likedComments.remove(c.id)) c.hits--
                obj("id" to c.id, "hits" to c.hits, "islike" to like)
            }
            else -> throw Fail(404, "接口不存在")
        }
    }

    private const val ME_UID = 10000L

    /** A POST body: a JSON string holding the encrypted JSON object. */
    private fun postBody(req: Request): JsonObject = runCatching {
        JsonParser.parseString(DongmanProtocol.decrypt(JsonParser.parseString(req.text()).asString)).asJsonObject
    }.getOrElse { throw Fail(400, "请求体无法解密") }

    private fun video(cat: DongmanCatalog, id: String?): DongmanVideoSeed =
        id?.toLongOrNull()?.let(cat::video) ?: throw Fail(404, "视频不存在")

    private fun page(list: List<DongmanVideoSeed>, q: Map<String, String>): Map<String, Any?> {
        val limit = (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
        val pageNo = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return obj("total" to list.size, "list" to list.drop((pageNo - 1) * limit).take(limit).map(::item))
    }

    private fun item(v: DongmanVideoSeed): Map<String, Any?> = obj(
        "id" to v.id, "cid" to v.cid, "name" to v.name, "pic" to cover(v.id), "year" to v.year,
        "type" to v.type, "continu" to v.continu, "hits" to v.hits,
    )

    private fun detail(cat: DongmanCatalog, v: DongmanVideoSeed): Map<String, Any?> = item(v) + obj(
        "area" to v.area, "score" to v.score, "content" to v.content,
        "comment_count" to cat.comments.count { it.vid == v.id && it.parent == 0L },
        "parts" to v.parts.map { obj("play" to it.play, "play_zh" to it.play_zh, "part" to it.part) },
    )

    private fun comment(cat: DongmanCatalog, c: DongmanComment): Map<String, Any?> = obj(
        "id" to c.id, "created_at" to c.created_at, "uid" to c.uid, "avatar" to "https://img.dongman.example/avatar/${c.uid}.png",
        "uname" to c.uname, "comments" to c.comments, "hits" to c.hits, "islike" to (c.id in cat.likedComments), "istop" to c.istop,
    )

    private fun cover(id: Long) = "https://img.dongman.example/cover/$id.png"

    /** The page of one episode of a source on the media host. */
    fun sourceUrl(videoId: Long, play: String, index: Int) = "https://$MEDIA_HOST/src/$videoId/$play/$index"

    // ── play-resolve endpoint ────────────────────────────────────

    private fun play(req: Request): Response {
        fetched += req.url
        val md5 = req.query["md5"].orEmpty()
        val cat = DongmanCatalog.get()
        val source = cat.videos.asSequence()
            .flatMap { v -> v.parts.asSequence().flatMap { p -> (p.part ?: listOf("")).indices.map { i -> Triple(v.id, p.play, i) } } }
            .firstOrNull { (id, play, i) -> DongmanProtocol.md5Hex(sourceUrl(id, play, i)) == md5 }
            ?: return Response.json(200, obj("code" to 404, "msg" to "资源不存在"))
        val (id, play, i) = source
        val base = "/v/$id/$play/$i"
        return Response.json(200, obj("code" to 200, "data" to obj("playAddr" to listOf(
            obj("m3u8FileDomain" to "https://$MEDIA_HOST", "addr" to "$base/index.m3u8", "title" to "1080P HEVC"),
            obj("m3u8FileDomain" to "https://$MEDIA_HOST/", "addr" to "${base.drop(1)}/720.mp4", "title" to "720P H264"),
        ))))
    }

    // ── media host ───────────────────────────────────────────────

    private fun media(req: Request): Response {
        fetched += req.url
        val path = req.path
        Regex("^/src/(\\d+)/([a-z0-9]+)/(\\d+)$").find(path)?.let { m ->
            val (id, play, i) = m.destructured
            DongmanCatalog.get().video(id.toLong()) ?: return Response.text(404, "not found")
            return Response.json(200, obj("name" to "720P H264", "url" to "https://$MEDIA_HOST/v/$id/$play/$i/720.mp4"))
        }
        return when {
            path.endsWith("/index.m3u8") -> Response.bytes(
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXT-X-ENDLIST\n".toByteArray(),
                "application/vnd.apple.mpegurl",
            )
            path.endsWith(".mp4") || path.endsWith(".ts") -> Response.bytes(ByteArray(2048) { (it % 251).toByte() }, "video/mp4")
            else -> Response.text(404, "not found")
        }
    }
}
