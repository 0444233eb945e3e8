// Stand-in for the app backend's software library endpoints: home sections, list and search,
// categories, detail, ratings, favourites and the caller's files, behind the library switches
// (SOFTWARE_LIBRARY_DISABLED / SOFTWARE_BROWSE_DISABLED).
package com.mz.game.standin.api

import com.mz.game.standin.ApiError
import com.mz.game.standin.Call
import com.mz.game.standin.Favorite
import com.mz.game.standin.Files
import com.mz.game.standin.Rating
import com.mz.game.standin.Router
import com.mz.game.standin.Software
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok
import com.mz.game.standin.pageByOffset

/** 403 with the library's code while the library (or, for [browse], browsing) is switched off. */
fun Call.softwareGate(browse: Boolean) {
    val sw = db.config.software
    val reason = sw.get("disabledReason")?.asString?.ifBlank { null }
    if (sw.get("enabled")?.asBoolean == false) throw ApiError(403, reason ?: "软件库暂未开放", "SOFTWARE_LIBRARY_DISABLED")
    if (browse && sw.get("browseEnabled")?.asBoolean == false) throw ApiError(403, reason ?: "软件浏览暂未开放", "SOFTWARE_BROWSE_DISABLED")
}

/** Software the caller may open: approved, or their own, or any for a reviewer. */
fun Call.visibleSoftware(id: String): Software {
    val s = db.softwareById(id)
    if (s == null || (s.status != "approved" && s.uploaderId != user?.id && user?.canReview != true)) fail(404, "软件不存在或未通过审核")
    return s
}

private fun Call.publicList(): List<Software> {
    val platform = q("platform")
    return db.publicSoftware().filter { platform == null || it.platform == platform }
}

/** Orders of the home sections. */
private fun Call.section(name: String): List<Software> {
    val list = publicList()
    return when (name) {
        "latest" -> list.sortedByDescending { it.createdAt }
        "most-liked" -> list.sortedWith(compareByDescending<Software> { s -> db.favorites.count { it.softwareId == s.id } }.thenByDescending { it.downloadCount })
        "top-rated" -> list.filter { db.ratingOf(it.id).count > 0 }
            .sortedWith(compareByDescending<Software> { db.ratingOf(it.id).avg }.thenByDescending { db.ratingOf(it.id).count })
        "week-downloads" -> list.sortedByDescending { it.weekDownloads }
        else -> fail(404, "未知分区：$name")
    }
}

private fun Call.ratingAnswer(s: Software, message: String?, override: Boolean): Map<String, Any?> {
    val r = db.ratingOf(s.id)
    return ok(
        "message" to message, "avgRating" to r.avg, "ratingCount" to r.count, "starDistribution" to r.distribution,
        "userRating" to db.ratings.firstOrNull { it.softwareId == s.id && it.userId == me.id }?.rating, "isOverride" to override,
    )
}

fun Router.softwareRoutes() {
    get("/api/software/home", public = true) {
        softwareGate(browse = true)
        val limit = qInt("limit", 6).coerceIn(1, 50)
        fun items(list: List<Software>) = list.take(limit).map(db::softwareListItem)
        ok(
            "pinned" to items(publicList().filter { it.pinned }), "mostLiked" to items(section("most-liked")),
            "topRated" to items(section("top-rated")), "latest" to items(section("latest")),
        )
    }

    get("/api/software/home/{section}", public = true) {
        softwareGate(browse = true)
        val page = section(path("section")).pageByOffset(qInt("offset", 0), qInt("limit", 20)).map(db::softwareListItem)
        ok("section" to path("section"), "items" to page.items, "total" to page.total, "hasMore" to page.hasMore)
    }

    get("/api/software") {
        softwareGate(browse = true)
        val category = q("categoryId")
        // The app's virtual platform categories stand for a platform filter, not a category.
        val categoryPlatform = mapOf("__mz_platform_android__" to "android", "__mz_platform_pc__" to "pc")[category]
        val words = q("q")?.lowercase()?.split(Regex("\\s+")).orEmpty()
        val list = publicList()
            .filter { if (categoryPlatform != null) it.platform == categoryPlatform else category == null || it.categoryId == category }
            .filter { s ->
                val text = (listOf(s.title, s.summary, s.description, db.category(s.categoryId)?.name.orEmpty()) + s.tags).joinToString("\n").lowercase()
                words.all { it in text }
            }
            .sortedWith(compareByDescending<Software> { it.pinned }.thenByDescending { it.createdAt })
        ok(*list.pageByOffset(qInt("offset", 0), qInt("limit", 20)).map(db::softwareListItem).fields())
    }

    get("/api/software/categories") {
        softwareGate(browse = true)
        ok("categories" to db.categories.filter { it.enabled }.sortedBy { it.sortOrder }.map {
            obj("id" to it.id, "name" to it.name, "sortOrder" to it.sortOrder, "enabled" to it.enabled)
        })
    }

    get("/api/software/{id}") {
        softwareGate(browse = false)
        ok("item" to db.softwareDetail(visibleSoftware(path("id")), user))
    }

    get("/api/software/{id}/my-rating") { ratingAnswer(visibleSoftware(path("id")), null, false) }

    post("/api/software/{id}/rating") {
        val s = visibleSoftware(path("id"))
        val stars = int("rating") ?: fail(400, "请选择评分")
        if (stars !in 1..5) fail(400, "评分需在 1-5 星之间")
        val old = db.ratings.firstOrNull { it.softwareId == s.id && it.userId == me.id }
        if (old != null) old.rating = stars else db.ratings += Rating(s.id, me.id, stars)
        ratingAnswer(s, if (old != null) "评分已更新" else "评分成功", old != null)
    }

    get("/api/software/{id}/my-favorite") {
        val s = visibleSoftware(path("id"))
        ok("favorited" to db.favorites.any { it.softwareId == s.id && it.userId == me.id })
    }

    post("/api/software/{id}/favorite") {
        val s = visibleSoftware(path("id"))
        if (db.favorites.none { it.softwareId == s.id && it.userId == me.id }) db.favorites += Favorite(me.id, s.id, createdAt = now)
        ok("message" to "已收藏", "favorited" to true)
    }

    delete("/api/software/{id}/favorite") {
        db.favorites.removeIf { it.softwareId == path("id") && it.userId == me.id }
        ok("message" to "已取消收藏", "favorited" to false)
    }

    get("/api/user/software/favorites") {
        val list = db.favorites.filter { it.userId == me.id }.sortedByDescending { it.createdAt }
            .mapNotNull { f -> db.softwareById(f.softwareId)?.takeIf { it.status == "approved" } }
        ok(*list.pageByOffset(qInt("offset", 0), qInt("limit", 20)).map(db::softwareListItem).fields())
    }

    get("/api/files") {
        val status = q("status")
        val words = q("q")?.lowercase()
        val platform = q("platform")
        val list = db.files.filter { it.ownerId == me.id }
            .filter { (status == null || it.status == status) && (platform == null || it.platform == platform) }
            .filter { words == null || words in it.fileName.lowercase() }
            .sortedByDescending { it.createdAt }
        val page = list.pageByOffset(qInt("offset", 0), qInt("limit", 20))
        ok(
            "files" to page.items.map { obj("id" to it.id, "fileName" to it.fileName, "fileSize" to Files.bytes(it).size.toLong(), "status" to it.status, "progress" to it.progress) },
            "total" to page.total, "hasMore" to page.hasMore,
        )
    }
}
