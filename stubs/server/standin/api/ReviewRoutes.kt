// Stand-in for the app backend's review center (/api/admin/*, admins and reviewers only): queues
// of software submissions, hot posts and comments by status, and decisions that change what the
// public sees and notify the author.
package com.mz.game.standin.api

import com.mz.game.standin.Call
import com.mz.game.standin.Files
import com.mz.game.standin.Notification
import com.mz.game.standin.Router
import com.mz.game.standin.Software
import com.mz.game.standin.User
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok
import com.mz.game.standin.pageByNumber

private val STATUSES = setOf("pending", "approved", "rejected")

private fun reviewUser(u: User?) = obj("id" to u?.id, "username" to u?.username, "nickname" to u?.nickname, "avatarUrl" to imageOrNull(u?.avatarKey.orEmpty()))

/** The status filter of a queue ("all" or blank = every status). */
private fun Call.statusFilter(): String? = (q("status") ?: "pending").takeIf { it != "all" }

/** Reads {status, rejectReason}; a rejection needs a reason. */
private fun Call.decision(): Pair<String, String> {
    val status = str("status")?.takeIf { it in STATUSES } ?: fail(400, "无效的审核状态")
    val reason = str("rejectReason")?.trim().orEmpty()
    if (status == "rejected" && reason.isEmpty()) fail(400, "请填写退回原因")
    return status to if (status == "rejected") reason else ""
}

private fun Call.reviewSoftware(s: Software): Map<String, Any?> {
    val f = db.file(s.fileId)
    return obj(
        "id" to s.id, "userId" to s.uploaderId, "title" to s.title, "categoryId" to s.categoryId,
        "categoryName" to db.category(s.categoryId)?.name, "tags" to s.tags, "iconKey" to s.iconKey, "iconUrl" to Files.imageUrl(s.iconKey),
        "previewImageKeys" to s.previewKeys, "previewUrls" to s.previewKeys.map(Files::imageUrl), "fileId" to s.fileId,
        "file" to f?.let { obj("id" to it.id, "fileName" to it.fileName, "fileSize" to Files.bytes(it).size.toLong(), "downloadUrl" to null) },
        "description" to s.description, "uploaderBio" to db.user(s.uploaderId)?.bio, "uploader" to reviewUser(db.user(s.uploaderId)),
        "platform" to s.platform, "platformLabel" to platformLabel(s.platform), "contentOrientation" to s.orientation,
        "contentOrientationLabel" to orientationLabel(s.orientation), "status" to s.status, "rejectReason" to s.rejectReason,
        "createdAt" to s.createdAt, "updatedAt" to s.updatedAt,
    )
}

private fun <T> Call.queue(list: List<T>, dto: (T) -> Map<String, Any?>): Map<String, Any?> {
    val page = list.pageByNumber(qInt("page", 1), qInt("limit", 20))
    return ok("items" to page.items.map(dto), "total" to page.total, "hasMore" to page.hasMore, "page" to page.page)
}

private fun Call.verdictText(status: String) = if (status == "approved") "已通过" else "已退回"

fun Router.reviewRoutes() {
    get("/api/admin/software/submissions") {
        requireReviewer()
        val status = statusFilter()
        queue(db.software.filter { status == null || it.status == status }.sortedBy { it.updatedAt }) { reviewSoftware(it) }
    }

    get("/api/admin/software/submissions/{id}") {
        requireReviewer()
        ok("item" to reviewSoftware(db.softwareById(path("id")) ?: fail(404, "投稿不存在")))
    }

    put("/api/admin/software/submissions/{id}") {
        requireReviewer()
        val s = db.softwareById(path("id")) ?: fail(404, "投稿不存在")
        val (status, reason) = decision()
        str("title")?.trim()?.takeIf { it.isNotEmpty() }?.let { s.title = it }
        db.category(str("categoryId"))?.let { s.categoryId = it.id }
        str("platform")?.takeIf { it.isNotBlank() }?.let { s.platform = it }
        if (body.has("tags")) s.tags = strings("tags").toMutableList()
        str("description")?.let { s.description = it }
        str("iconKey")?.takeIf { it.isNotBlank() }?.let { s.iconKey = it }
        if (body.has("previewImageKeys")) s.previewKeys = strings("previewImageKeys").toMutableList()
        db.file(str("fileId"))?.let { s.fileId = it.id }
        if (status == "approved" && s.status != "approved") s.createdAt = now
        s.status = status
        s.rejectReason = reason
        s.updatedAt = now
        db.notify(Notification(userId = s.uploaderId, type = "software_$status", title = "你的投稿《${s.title}》${verdictText(status)}",
            body = reason.ifEmpty { "审核通过，已上架" }, softwareId = s.id, actorUserId = me.id))
        ok("item" to reviewSoftware(s), "message" to verdictText(status))
    }

    get("/api/admin/hot-posts") {
        requireReviewer()
        val status = statusFilter()
        queue(db.posts.filter { status == null || it.status == status }.sortedBy { it.createdAt }) { reviewPost(it.id) }
    }

    get("/api/admin/hot-posts/{id}") {
        requireReviewer()
        ok("post" to reviewPost(path("id")))
    }

    put("/api/admin/hot-posts/{id}") {
        requireReviewer()
        val p = db.posts.firstOrNull { it.id == path("id") } ?: fail(404, "帖子不存在")
        val (status, reason) = decision()
        p.status = status
        p.rejectReason = reason
        db.notify(Notification(userId = p.userId, type = "hot_post_$status", title = "你的帖子《${p.title}》${verdictText(status)}",
            body = reason.ifEmpty { "审核通过" }, postId = p.id, actorUserId = me.id))
        ok("message" to verdictText(status))
    }

    get("/api/admin/software/comments") {
        requireReviewer()
        val status = statusFilter()
        queue(db.comments.filter { status == null || it.status == status }.sortedBy { it.createdAt }) { c ->
            obj(
                "id" to c.id, "submissionId" to c.softwareId, "submissionTitle" to db.softwareById(c.softwareId)?.title,
                "sourceType" to "software", "content" to c.content, "status" to c.status, "likeCount" to c.likes.size,
                "rejectReason" to c.rejectReason, "createdAt" to c.createdAt, "user" to reviewUser(db.user(c.userId)),
            )
        }
    }

    put("/api/admin/software/comments/{id}") {
        requireReviewer()
        val c = db.comments.firstOrNull { it.id == path("id") } ?: fail(404, "评论不存在")
        val (status, reason) = decision()
        c.status = status
        c.rejectReason = reason
        db.notify(Notification(userId = c.userId, type = "comment_$status", title = "你的评论${verdictText(status)}",
            body = reason.ifEmpty { c.content }, softwareId = c.softwareId, commentId = c.id, parentCommentId = c.parentId, actorUserId = me.id))
        ok("message" to verdictText(status))
    }

    delete("/api/admin/software/comments/{id}") {
        requireReviewer()
        if (!db.comments.removeIf { it.id == path("id") || it.parentId == path("id") }) fail(404, "评论不存在")
        ok("message" to "已删除")
    }
}

/** ReviewHotPostItemDto. */
private fun Call.reviewPost(id: String): Map<String, Any?> {
    val p = db.posts.firstOrNull { it.id == id } ?: fail(404, "帖子不存在")
    return obj(
        "id" to p.id, "type" to p.type, "typeLabel" to typeLabel(p.type), "title" to p.title, "content" to p.content,
        "status" to p.status, "likeCount" to p.likes.size, "replyCount" to replyCount(p), "rejectReason" to p.rejectReason,
        "createdAt" to p.createdAt, "software" to db.softwareById(p.softwareId)?.let { obj("id" to it.id, "title" to it.title) },
        "topic" to db.topic(p.topicId)?.let { obj("id" to it.id, "name" to it.name) }, "user" to reviewUser(db.user(p.userId)),
        "images" to p.imageKeys.map(::imageDto),
        "files" to p.fileIds.mapNotNull(db::file).map { obj("id" to it.id, "fileName" to it.fileName, "fileSize" to Files.bytes(it).size.toLong(), "downloadUrl" to null) },
    )
}
