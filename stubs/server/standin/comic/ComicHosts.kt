// Stand-in for the comic hosts the app's 禁漫 hub reaches: the two host-config mirrors (the first
// is down, the second serves the encrypted node list), the nodes' comic API (signed requests,
// encrypted `data`; one node is down so its probe fails), their image host, and the member CDN
// (api-cdn.service.example: /api/external/hubs/lugu/comic/... for members only, plus the public
// asset proxy). Answers are computed from the catalogue and the request: category filter, search,
// sort, paging, album-number jump.
package com.mz.game.standin.comic

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mz.game.standin.HostHandler
import com.mz.game.standin.HostRegistry
import com.mz.game.standin.Request
import com.mz.game.standin.Response
import com.mz.game.standin.Router
import com.mz.game.standin.StandIn
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok
import java.net.URLEncoder

object ComicHosts {
    const val CDN_HOST = "api-cdn.service.example"
    const val HUB_ID = "lugu"
    private const val DIRECT_PAGE = 40
    private const val LATEST_PAGE = 80

    private val cat: ComicCatalog get() = ComicCatalog.get()

    /** Registers every comic host with the stand-in. */
    fun register(hosts: HostRegistry) {
        hosts.put("mirror-1.example", handler = HostHandler { Response.text(503, "mirror unavailable") })
        hosts.put("mirror-2.example", handler = HostHandler { req ->
            if (req.path != "/hosts.txt") return@HostHandler Response.text(404, "not found")
            val servers = JsonArray().apply {
                cat.nodes.forEach { (host, label) -> add(JsonArray().apply { add(host); add(label) }) }
            }
            Response.text(200, ComicProtocol.encryptHostConfig(JsonObject().apply { add("jm3_Server", servers) }))
        })
        cat.nodes.forEach { (host, _) -> hosts.put(host, handler = HostHandler { nodeApi(host, it) }) }
        hosts.put(cat.imgHost, handler = HostHandler(::image))
        val cdn = Router().apply { cdnRoutes() }
        hosts.put(CDN_HOST, handler = HostHandler { req -> StandIn.db.let { synchronized(it) { cdn.handle(req, it) } } })
    }

    // ── nodes: `{code, data: <cipher>}` ──────────────────────────

    private fun nodeApi(host: String, req: Request): Response {
        if (host in cat.downNodes) return Response.text(503, "node unavailable")
        val tokenParam = req.header("tokenparam")
        if (!ComicProtocol.validToken(tokenParam, req.header("token"))) {
            return Response.json(200, obj("code" to 401, "errorMsg" to "token 无效"))
        }
        val q = req.query
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val data: Any? = when (req.path.trimEnd('/')) {
            "/setting" -> obj("img_host" to "https://${cat.imgHost}", "main_web_host" to cat.mainWebHost, "version" to "1.0")
            "/categories" -> obj("blocks" to emptyList<Any>(), "categories" to cat.categories.map(::directCategory))
            "/latest" -> cat.sorted(cat.works, "").drop((page - 1) * LATEST_PAGE).take(LATEST_PAGE).map(::directItem)
            "/categories/filter" -> directPage(cat.sorted(cat.inCategory(q["c"].orEmpty()), q["o"].orEmpty()), page, null)
            "/search" -> {
                val kw = q["search_query"].orEmpty().trim()
                directPage(cat.sorted(cat.search(kw), q["o"].orEmpty()), page, albumJump(kw))
            }
            "/album" -> cat.work(q["id"]?.toLongOrNull() ?: 0)?.let(::album)
                ?: return Response.json(200, obj("code" to 404, "errorMsg" to "作品不存在"))
            "/comic_read" -> cat.chapter(q["id"]?.toLongOrNull() ?: 0)?.let { (w, ch) -> directRead(w, ch) }
                ?: return Response.json(200, obj("code" to 404, "errorMsg" to "章节不存在"))
            else -> return Response.json(404, obj("code" to 404, "errorMsg" to "not found"))
        }
        return Response.json(200, obj("code" to 200, "data" to ComicProtocol.encryptData(data, ComicProtocol.timeOf(tokenParam))))
    }

    private fun directCategory(c: ComicCategory): Map<String, Any?> =
        obj("slug" to c.slug, "name" to c.title, "sub_categories" to c.children.map(::directCategory))

    private fun directItem(w: ComicWork): Map<String, Any?> = obj(
        "id" to w.id.toString(), "name" to w.name, "author" to w.author.joinToString(" "),
        "category" to obj("id" to w.category, "title" to categoryTitle(w.category)),
        "update_at" to w.updateAt, "liked" to w.likes,
    )

    private fun directPage(list: List<ComicWork>, page: Int, redirect: Long?): Map<String, Any?> = obj(
        "content" to list.drop((page - 1) * DIRECT_PAGE).take(DIRECT_PAGE).map(::directItem),
        "total" to list.size.toString(), "redirect_aid" to redirect,
    )

    private fun album(w: ComicWork): Map<String, Any?> = obj(
        "id" to w.id, "name" to w.name, "author" to w.author, "tags" to w.tags.map { obj("name" to it) },
        "description" to w.description, "likes" to w.likes.toString(), "total_views" to w.views.toString(),
        "update_at" to w.updateAt,
        // A single chapter keyed by the work id is sent without series, as the source does.
        "series" to if (w.chapters.size == 1 && w.chapters[0].id == w.id) emptyList() else
            w.chapters.map { obj("id" to it.id.toString(), "sort" to it.sort.toString(), "name" to it.name) },
    )

    private fun directRead(w: ComicWork, ch: ComicChapter): Map<String, Any?> = obj(
        "id" to ch.id, "album_id" to w.id, "scramble_id" to cat.scrambleId.toString(), "total_page" to ch.pages,
        "images" to (1..ch.pages).map { n -> obj("image" to cat.pageUrl(ch, n), "alt" to cat.pageStem(n)) },
    )

    /** A keyword that is an album number ("123" / "jm123") of a known work. */
    private fun albumJump(keyword: String): Long? =
        Regex("^(?:jm)?(\\d+)$", RegexOption.IGNORE_CASE).find(keyword)?.groupValues?.get(1)?.toLongOrNull()
            ?.takeIf { cat.work(it) != null }

    private fun categoryTitle(slug: String): String =
        (cat.categories + cat.categories.flatMap { it.children }).firstOrNull { it.slug == slug }?.title.orEmpty()

    // ── image host ───────────────────────────────────────────────

    private fun image(req: Request): Response {
        Regex("^/media/albums/(\\d+)_3x4\\.jpg$").find(req.path)?.let {
            return Response.bytes(ComicImages.cover(it.groupValues[1].toLong()), "image/png")
        }
        val m = Regex("^/media/photos/(\\d+)/(\\d+)\\.(webp|gif)$").find(req.path)
            ?: return Response.text(404, "not found")
        val chapterId = m.groupValues[1].toLong()
        val stem = m.groupValues[2]
        cat.chapter(chapterId) ?: return Response.text(404, "not found")
        return if (m.groupValues[3] == "gif") {
            Response.bytes(ComicImages.gif(stem.toInt()), "image/gif")
        } else {
            Response.bytes(ComicImages.page(chapterId, cat.scrambleId, stem), "image/png")
        }
    }

    // ── member CDN ───────────────────────────────────────────────

    private fun assetUrl(url: String) =
        "https://$CDN_HOST/api/external/hubs/$HUB_ID/asset?url=" + URLEncoder.encode(url, "UTF-8")

    private val referer: String get() = "https://${cat.mainWebHost}/"

    private fun cdnCategory(c: ComicCategory, parent: String = ""): Map<String, Any?> {
        val id = if (parent.isBlank()) c.slug else "${parent}_${c.slug}"
        return obj("id" to id, "title" to c.title, "slug" to c.slug, "children" to c.children.map { cdnCategory(it, id) })
    }

    private fun Router.cdnRoutes() {
        fun com.mz.game.standin.Call.member() {
            if (path("hubId") != HUB_ID) fail(404, "资源站不存在")
            if (!me.isMember(now)) fail(403, "赞赏会员专属线路，请先开通赞赏会员")
        }

        get("/api/external/hubs/{hubId}/comic/categories") {
            member()
            ok(
                "hubId" to HUB_ID, "assetReferer" to referer, "imgHost" to "https://${cat.imgHost}",
                "categories" to cat.categories.filter { !it.slug.contains("video") }.map { cdnCategory(it) },
            )
        }

        get("/api/external/hubs/{hubId}/comic/works") {
            member()
            val page = qInt("page", 1).coerceAtLeast(1)
            val keyword = q("keyword")
            val redirect = keyword?.let(::albumJump)
            val base = when {
                keyword != null -> cat.search(keyword)
                q("category") != null -> cat.inCategory(q("category")!!)
                else -> cat.works
            }
            val list = cat.sorted(base, q("sort").orEmpty())
            ok(
                "assetReferer" to referer, "page" to page, "sort" to q("sort").orEmpty(), "total" to list.size,
                "redirectAlbumId" to redirect,
                "list" to list.drop((page - 1) * DIRECT_PAGE).take(DIRECT_PAGE).map { w ->
                    obj(
                        "id" to w.id, "title" to w.name, "author" to w.author.joinToString(" / "),
                        "coverUrl" to assetUrl(cat.coverUrl(w.id, w.updateAt)), "updatedAt" to w.updateAt.toString(),
                        "liked" to w.likes, "categoryTitle" to categoryTitle(w.category),
                    )
                },
            )
        }

        get("/api/external/hubs/{hubId}/comic/works/{id}") {
            member()
            val w = cat.work(path("id").toLongOrNull() ?: 0) ?: fail(404, "作品不存在")
            ok(
                "assetReferer" to referer,
                "work" to obj(
                    "id" to w.id, "title" to w.name, "author" to w.author, "tags" to w.tags, "description" to w.description,
                    "likes" to w.likes, "views" to w.views, "coverUrl" to assetUrl(cat.coverUrl(w.id, w.updateAt)),
                    "updatedAt" to w.updateAt.toString(),
                    "chapters" to w.chapters.map { obj("id" to it.id, "sort" to it.sort, "name" to it.name) },
                ),
            )
        }

        get("/api/external/hubs/{hubId}/comic/read/{chapterId}") {
            member()
            val (w, ch) = cat.chapter(path("chapterId").toLongOrNull() ?: 0) ?: fail(404, "章节不存在")
            ok(
                "assetReferer" to referer,
                "read" to obj(
                    "chapterId" to ch.id, "albumId" to w.id, "scrambleId" to cat.scrambleId, "totalPages" to ch.pages,
                    "pages" to (1..ch.pages).map { n ->
                        obj("index" to n, "imageUrl" to assetUrl(cat.pageUrl(ch, n)), "alt" to cat.pageStem(n))
                    },
                ),
            )
        }

        // The asset proxy is public, as on the app's API host: it fetches the source image with the referer.
        get("/api/external/hubs/{hubId}/asset", public = true) {
            val target = q("url") ?: fail(400, "缺少 url")
            val m = Regex("^(https?)://([^/?#]+)([^?#]*)(?:\\?([^#]*))?").find(target) ?: fail(400, "url 无效")
            val upstream = StandIn.hosts.dispatch(
                Request("GET", m.groupValues[1], m.groupValues[2].lowercase(), m.groupValues[3].ifEmpty { "/" },
                    m.groupValues[4].ifEmpty { null }, mapOf("referer" to referer), ByteArray(0)),
            )
            if (upstream.status != 200) fail(502, "资源获取失败（${upstream.status}）")
            Response.bytes(upstream.body, upstream.contentType, mapOf("Cache-Control" to "max-age=86400"))
        }
    }
}
