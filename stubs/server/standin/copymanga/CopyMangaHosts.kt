// Stand-in for the CopyManga ("拷贝漫画") hosts the app's aggregation tab reaches: the comic API
// (copy-api-*.comic.example) and the light-novel API (copy-book-*.comic.example), both `GET /api/v3/...`
// answering `{code, message, results}`, plus their image host (chapter pages, covers) and the host of
// the volumes' txt files. Answers are computed from the catalogue (stubs/server/copymanga-seed.json)
// and the request: theme filter, search, limit/offset paging, chapter catalogues, page order.
package com.mz.game.standin.copymanga

import com.google.gson.Gson
import com.mz.game.standin.Db
import com.mz.game.standin.Files
import com.mz.game.standin.HostHandler
import com.mz.game.standin.HostRegistry
import com.mz.game.standin.Request
import com.mz.game.standin.Response
import com.mz.game.standin.obj

class CopyTheme(val pathWord: String = "", val name: String = "")

/** A comic chapter ([pages] pages) or a novel volume: its [paragraphs], told [repeat] times, numbered from the second round on. */
class CopyChapter(val uuid: String = "", val name: String = "", val pages: Int = 0, val paragraphs: List<String> = emptyList(), val repeat: Int = 1) {
    fun text(): String = (1..repeat.coerceAtLeast(1)).flatMap { r -> paragraphs.map { if (r == 1) it else "（$r）$it" } }.joinToString("\n")
}

class CopyWork(
    val pathWord: String = "", val name: String = "", val author: List<String> = emptyList(), val brief: String = "",
    val status: String = "", val themes: List<String> = emptyList(), val updated: String = "",
    val chapters: List<CopyChapter> = emptyList(),
)

class CopyCatalog(
    val comicThemes: List<CopyTheme> = emptyList(), val bookThemes: List<CopyTheme> = emptyList(),
    val comics: List<CopyWork> = emptyList(), val books: List<CopyWork> = emptyList(),
)

object CopyMangaHosts {
    const val IMG_HOST = "copy-img.comic.example"
    const val TXT_HOST = "copy-txt.comic.example"

    private val cat: CopyCatalog by lazy {
        Gson().fromJson(Db.stubFile("copymanga-seed.json").readText(), CopyCatalog::class.java)
    }

    fun register(hosts: HostRegistry) {
        val api = HostHandler(::api)
        hosts.put("copy-api-1.comic.example", "copy-api-2.comic.example", "copy-book-1.comic.example", "copy-book-2.comic.example", handler = api)
        // Pages and covers: a PNG whose colour is computed from its path.
        hosts.put(IMG_HOST, handler = HostHandler { req ->
            Response.bytes(Files.solidPng(48, 64, req.path.hashCode() and 0xFFFFFF or 0x303030), "image/png")
        })
        // `/book/{pathWord}/{volumeId}.txt`: the volume's paragraphs, one a line.
        hosts.put(TXT_HOST, handler = HostHandler { req ->
            val parts = req.path.removePrefix("/book/").removeSuffix(".txt").split('/')
            val volume = cat.books.firstOrNull { it.pathWord == parts.getOrNull(0) }?.chapters?.firstOrNull { it.uuid == parts.getOrNull(1) }
                ?: return@HostHandler Response.text(404, "not found")
            Response.bytes(volume.text().toByteArray(), "text/plain; charset=utf-8")
        })
    }

    private fun ok(results: Any?) = Response.json(200, obj("code" to 200, "message" to "请求成功", "results" to results))
    private fun missing(what: String) = Response.json(200, obj("code" to 404, "message" to "${what}不存在", "results" to null))

    private fun api(req: Request): Response {
        val q = req.query
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 21
        val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        fun <T> page(all: List<T>, map: (T) -> Any?) =
            ok(obj("list" to all.drop(offset).take(limit).map(map), "total" to all.size, "limit" to limit, "offset" to offset))
        fun search(list: List<CopyWork>) = q["q"].orEmpty().trim().let { kw ->
            list.filter { kw.isNotEmpty() && (it.name.contains(kw, true) || it.author.any { a -> a.contains(kw, true) }) }
        }
        fun byTheme(list: List<CopyWork>) = q["theme"].orEmpty().let { t -> if (t.isBlank()) list else list.filter { t in it.themes } }
        val seg = req.path.removePrefix("/api/v3/").trimEnd('/').split('/')
        return when {
            seg == listOf("theme", "comic", "count") -> page(cat.comicThemes) { themeItem(it, cat.comics) }
            seg == listOf("theme", "book", "count") -> page(cat.bookThemes) { themeItem(it, cat.books) }
            seg == listOf("comics") -> page(byTheme(cat.comics).sortedByDescending { it.updated }) { workItem(it, "comic") }
            seg == listOf("books") -> page(byTheme(cat.books).sortedByDescending { it.updated }) { workItem(it, "book") }
            seg == listOf("search", "comic") -> page(search(cat.comics)) { workItem(it, "comic") }
            seg == listOf("search", "books") -> page(search(cat.books)) { workItem(it, "book") }
            seg.size == 2 && seg[0] == "comic2" -> cat.comics.find(seg[1])?.let { ok(obj("comic" to detail(it, "comic"), "groups" to groups())) }
                ?: missing("漫画")
            // /comic/{pw}/group/{group}/chapters
            seg.size == 5 && seg[0] == "comic" && seg[4] == "chapters" -> cat.comics.find(seg[1])?.let { w ->
                page(w.chapters.withIndex().toList()) { (i, ch) -> obj("uuid" to ch.uuid, "name" to ch.name, "index" to i) }
            } ?: missing("漫画")
            // /comic/{pw}/chapter|chapter2/{uuid}: the pages in a shuffled order, with `words` giving each one's place.
            seg.size == 4 && seg[0] == "comic" && seg[2] in setOf("chapter", "chapter2") -> {
                val ch = cat.comics.find(seg[1])?.chapters?.firstOrNull { it.uuid == seg[3] } ?: return missing("章节")
                val order = (0 until ch.pages).sortedBy { (it * 7 + 3) % ch.pages.coerceAtLeast(1) }
                ok(obj("chapter" to obj(
                    "uuid" to ch.uuid, "name" to ch.name, "words" to order,
                    "contents" to order.map { obj("url" to "https://$IMG_HOST/comic/${seg[1]}/${ch.uuid}/${it + 1}.png") },
                )))
            }
            seg.size == 2 && seg[0] == "book" -> cat.books.find(seg[1])?.let { ok(obj("book" to detail(it, "book"), "groups" to groups())) }
                ?: missing("小说")
            seg.size == 3 && seg[0] == "book" && seg[2] == "volumes" -> cat.books.find(seg[1])?.let { w ->
                page(w.chapters.withIndex().toList()) { (i, v) -> obj("id" to v.uuid, "name" to v.name, "index" to i) }
            } ?: missing("小说")
            seg.size == 4 && seg[0] == "book" && seg[2] == "volume" -> {
                val v = cat.books.find(seg[1])?.chapters?.firstOrNull { it.uuid == seg[3] } ?: return missing("卷")
                ok(obj("volume" to obj("id" to v.uuid, "name" to v.name, "txt_addr" to "https://$TXT_HOST/book/${seg[1]}/${v.uuid}.txt")))
            }
            else -> Response.json(404, obj("code" to 404, "message" to "not found", "results" to null))
        }
    }

    private fun List<CopyWork>.find(pathWord: String) = firstOrNull { it.pathWord == pathWord }

    private fun themeItem(t: CopyTheme, works: List<CopyWork>) =
        obj("path_word" to t.pathWord, "name" to t.name, "count" to works.count { t.pathWord in it.themes })

    private fun cover(w: CopyWork, kind: String) = "https://$IMG_HOST/cover/$kind/${w.pathWord}.png"

    private fun workItem(w: CopyWork, kind: String) = obj(
        "path_word" to w.pathWord, "name" to w.name, "cover" to cover(w, kind),
        "author" to w.author.map { obj("name" to it) }, "datetime_updated" to w.updated,
    )

    private fun detail(w: CopyWork, kind: String) = workItem(w, kind) + obj("brief" to w.brief, "status" to obj("display" to w.status))

    private fun groups() = obj("default" to obj("path_word" to "default", "name" to "默认"))
}
