// Stand-in for the app backend's external hub gateway (/api/external/hubs…, except the comic
// paths): the hub catalogue, hub login with its own token (X-External-Authorization), resource
// lists, details, reviews and download links, and the asset proxy that fetches a hub's image
// through the host it names (served by the stand-in's own hosts).
package com.mz.game.standin.api

import com.mz.game.standin.Call
import com.mz.game.standin.HubAccount
import com.mz.game.standin.HubResource
import com.mz.game.standin.Request
import com.mz.game.standin.Response
import com.mz.game.standin.Router
import com.mz.game.standin.StandIn
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok
import com.mz.game.standin.pageByNumber

private fun Call.hub(): com.google.gson.JsonObject =
    db.config.hubs.firstOrNull { it.get("id").asString == path("hubId") } ?: fail(404, "资源库不存在")

/** The hub account behind X-External-Authorization; 401 without a valid hub token. */
private fun Call.hubAccount(): HubAccount {
    val hubId = hub().get("id").asString
    val token = req.header("x-external-authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
    return db.hubSessions[token]?.takeIf { it.hubId == hubId } ?: fail(401, "资源库登录已失效，请重新登录")
}

private fun Call.resource(): HubResource {
    hubAccount()
    return db.hubResources.firstOrNull { it.hubId == path("hubId") && it.id.toString() == path("id") } ?: fail(404, "资源不存在")
}

private fun tags(r: HubResource) = r.tags.mapIndexed { i, t -> obj("id" to (i + 1).toLong(), "name" to t, "slug" to t.lowercase()) }

private fun Call.listItem(r: HubResource) = obj(
    "id" to r.id, "title" to r.title, "platform" to r.platform, "contentType" to r.contentType, "ageRating" to r.ageRating,
    "iconUrl" to r.iconUrl, "summary" to r.summary, "downloadCount" to r.downloadCount, "favoriteCount" to r.favoriteCount,
    "reviewCount" to r.reviews.size, "avgScore" to r.avgScore, "publishedAt" to r.publishedAt,
    "fileSizeBytes" to db.fileSize(r.fileId), "coverMediaUrl" to r.assetUrls.firstOrNull(), "tags" to tags(r),
)

fun Router.externalRoutes() {
    get("/api/external/hubs", public = true) { ok("hubs" to db.config.hubs) }

    post("/api/external/hubs/{hubId}/login", public = true) {
        val hubId = hub().get("id").asString
        val account = db.hubAccounts.firstOrNull { it.hubId == hubId && it.userName.equals(str("userName")?.trim(), true) }
        if (account == null || account.password != str("password")) fail(401, "用户名或密码错误")
        val token = db.newToken()
        db.hubSessions[token] = account
        ok(
            "hubId" to hubId, "token" to token, "refreshToken" to db.newToken(),
            "installationId" to (str("installationId")?.ifBlank { null } ?: db.newToken()),
            "user" to obj("id" to account.id, "userName" to account.userName, "nickname" to account.nickname),
        )
    }

    get("/api/external/hubs/{hubId}/resources", public = true) {
        hubAccount()
        val words = q("keyword")?.lowercase()
        val platform = q("platform")
        val list = db.hubResources.filter { it.hubId == path("hubId") }
            .filter { (platform == null || it.platform == platform) && (words == null || words in (it.title + "\n" + it.summary).lowercase()) }
            .let { l -> if (q("sort") == "downloads") l.sortedByDescending { it.downloadCount } else l.sortedByDescending { it.publishedAt } }
        val size = qInt("size", 20)
        val page = list.pageByNumber(qInt("page", 1), size)
        ok("page" to page.page, "size" to size, "sort" to q("sort"), "total" to page.total, "list" to page.items.map { listItem(it) })
    }

    get("/api/external/hubs/{hubId}/resources/{id}", public = true) {
        val r = resource()
        ok("resource" to listItem(r) - "coverMediaUrl" + obj(
            "description" to r.description, "versionName" to r.versionName, "packageName" to r.packageName,
            "publisherUserId" to r.publisherUserId, "publisherNickname" to r.publisherNickname, "publisherAvatar" to null,
            "assets" to r.assetUrls.mapIndexed { i, u -> obj("id" to (i + 1).toLong(), "assetType" to "image", "assetUrl" to u, "sortOrder" to i) },
        ))
    }

    get("/api/external/hubs/{hubId}/resources/{id}/download-url", public = true) {
        val r = resource()
        val file = db.file(r.fileId) ?: fail(404, "资源文件不存在")
        r.downloadCount++
        ok("downloadUrl" to grantLink(file, "files.${path("hubId")}.example"), "fileName" to file.fileName, "expiresIn" to 6 * 3600)
    }

    get("/api/external/hubs/{hubId}/resources/{id}/reviews", public = true) {
        val r = resource()
        val me = hubAccount()
        val size = qInt("size", 20)
        val page = r.reviews.sortedByDescending { it.createdAt }.pageByNumber(qInt("page", 1), size)
        ok("page" to page.page, "size" to size, "total" to page.total, "list" to page.items.map { v ->
            obj(
                "id" to v.id, "resourceId" to r.id, "userId" to v.userId, "userName" to v.userName, "userNickname" to v.userNickname,
                "userAvatar" to null, "score" to v.score, "content" to v.content, "likeCount" to v.likeCount, "replyCount" to 0,
                "liked" to false, "isMine" to (v.userId == me.id), "createdAt" to v.createdAt, "previewReplies" to emptyList<Any>(),
            )
        })
    }

    get("/api/external/hubs/{hubId}/asset", public = true) {
        val hub = hub()
        val target = q("url") ?: fail(400, "缺少 url")
        val m = Regex("^(https?)://([^/?#]+)([^?#]*)(?:\\?([^#]*))?").find(target) ?: fail(400, "url 无效")
        val referer = hub.get("assetReferer")?.takeUnless { it.isJsonNull }?.asString
        val upstream = StandIn.hosts.dispatch(
            Request("GET", m.groupValues[1], m.groupValues[2].substringBefore(':').lowercase(), m.groupValues[3].ifEmpty { "/" },
                m.groupValues[4].ifEmpty { null }, listOfNotNull(referer?.let { "referer" to it }).toMap(), ByteArray(0)),
        )
        if (upstream.status != 200) fail(502, "资源获取失败（${upstream.status}）")
        Response.bytes(upstream.body, upstream.contentType, mapOf("Cache-Control" to "max-age=86400"))
    }
}
