// Stand-in for the app backend's download endpoints: prepare (a time-limited direct link on the
// download hosts; the accelerated paths only for members, with a session whose traffic is
// reported back), member routes, the traffic status and traffic reports.
package com.mz.game.standin.api

import com.mz.game.standin.Call
import com.mz.game.standin.DownloadSession
import com.mz.game.standin.FileGrant
import com.mz.game.standin.FileRec
import com.mz.game.standin.Files
import com.mz.game.standin.Router
import com.mz.game.standin.User
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok
import java.net.URLEncoder

private const val LINK_TTL_MS = 6 * 3_600_000L

/** A direct link to [file] on [host], valid for [LINK_TTL_MS]. */
fun Call.grantLink(file: FileRec, host: String = "download.appsite.example"): String {
    val token = db.newToken()
    db.fileGrants[token] = FileGrant(file.id, now + LINK_TTL_MS)
    return "https://$host/files/${file.id}/${URLEncoder.encode(file.fileName, "UTF-8").replace("+", "%20")}?token=$token"
}

private fun Call.quota(u: User): Long = if (u.isMember(now)) db.config.memberDailyQuotaMb * 1024 * 1024 else 0L

fun Call.trafficDto(u: User): Map<String, Any?> {
    val quota = quota(u)
    val used = db.trafficUsed[u.id] ?: 0L
    val limit = db.config.standardSpeedLimitBps.takeIf { it > 0 && !u.isMember(now) }
    return obj(
        "isMember" to u.isMember(now), "quotaBytes" to quota, "usedBytes" to used,
        "remainingBytes" to (quota - used).coerceAtLeast(0), "throttled" to (limit != null), "speedLimitBps" to limit,
    )
}

/** SoftwareDownloadPrepareResponse for [file] on the path the client chose (standard or accelerated…). */
fun Call.prepareDownload(file: FileRec, downloadCount: Int): Map<String, Any?> {
    val path = str("path")?.ifBlank { null } ?: "standard"
    val member = path.startsWith("accelerated")
    val data = Files.bytes(file)
    val traffic = trafficDto(me)
    var session: DownloadSession? = null
    val url = if (member) {
        if (!me.isMember(now)) fail(403, "加速下载仅对赞赏会员开放", "MEMBER_REQUIRED")
        if ((traffic["remainingBytes"] as Long) <= 0) fail(403, "今日加速流量已用完", "TRAFFIC_EXHAUSTED")
        session = DownloadSession(db.nextId("ds"), db.newToken(), me.id, file.id).also { db.downloadSessions[it.id] = it }
        grantLink(file, "cdn.appsite.example")
    } else {
        grantLink(file)
    }
    val mirrors = if (member) db.config.memberRoutes.map { r ->
        val id = r.get("id").asString
        obj("id" to id, "url" to grantLink(file, "$id.appsite.example"), "maxThreads" to 16, "region" to r.get("region")?.asString)
    } else emptyList()
    return ok(
        "ready" to true, "message" to "下载链接已就绪", "pathType" to path, "downloadUrl" to url, "proxyUrl" to null,
        "directUrl" to url, "mirrors" to mirrors, "sessionId" to session?.id, "sessionToken" to session?.token,
        "sessionExpiresAt" to session?.let { now + LINK_TTL_MS }, "token" to url.substringAfter("token="),
        "fileName" to file.fileName, "fileSize" to data.size.toLong(), "fileHash" to Files.sha256(data),
        "threadCount" to if (member) 16 else 8, "acceptRanges" to true, "expiresAt" to now + LINK_TTL_MS,
        "downloadCount" to downloadCount, "isMember" to me.isMember(now), "trafficQuotaBytes" to traffic["quotaBytes"],
        "trafficUsedBytes" to traffic["usedBytes"], "trafficRemainingBytes" to traffic["remainingBytes"],
        "throttled" to traffic["throttled"], "speedLimitBps" to traffic["speedLimitBps"], "error" to null, "detail" to null, "code" to null,
    )
}

fun Router.downloadRoutes() {
    post("/api/software/{id}/download") {
        softwareGate(browse = false)
        val s = visibleSoftware(path("id"))
        val file = db.file(s.fileId) ?: fail(404, "文件不存在")
        val answer = prepareDownload(file, s.downloadCount + 1)
        s.downloadCount++
        s.weekDownloads++
        answer
    }

    post("/api/admin/software/submissions/{id}/download") {
        requireReviewer()
        val s = db.softwareById(path("id")) ?: fail(404, "投稿不存在")
        prepareDownload(db.file(s.fileId) ?: fail(404, "文件不存在"), s.downloadCount)
    }

    get("/api/download/member-routes") {
        ok("routes" to db.config.memberRoutes)
    }

    get("/api/download/traffic") { ok("traffic" to trafficDto(me)) }

    post("/api/download/sessions/report") {
        val session = db.downloadSessions[str("sessionId")]
        if (session == null || session.token != str("sessionToken") || session.userId != me.id) fail(404, "下载会话不存在")
        val delta = (long("bytesDelta") ?: 0L).coerceAtLeast(0)
        val accepted = if (session.closed) 0L else delta
        db.trafficUsed[me.id] = (db.trafficUsed[me.id] ?: 0L) + accepted
        if (bool("completed") == true || bool("cancelled") == true) session.closed = true
        ok("acceptedBytes" to accepted, "traffic" to trafficDto(me))
    }
}
