// Stand-in for the app backend's software comment endpoints: listing (pinned first, newest or
// most liked), reply threads, posting under the comment rules (switch, length, rate, review),
// likes, pins and deletion, with reply and like notifications.
package com.mz.game.standin.api

import com.mz.game.standin.Call
import com.mz.game.standin.Comment
import com.mz.game.standin.Notification
import com.mz.game.standin.Router
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok
import com.mz.game.standin.pageByNumber

private fun Call.commentBase(c: Comment): Map<String, Any?> {
    val u = db.user(c.userId)
    return obj(
        "id" to c.id, "content" to c.content, "comdate" to dateTime(c.createdAt), "nickname" to db.displayName(u),
        "username" to u?.username.orEmpty(), "userId" to c.userId, "usertx" to imageOrNull(u?.avatarKey.orEmpty()).orEmpty(),
        "zan_count" to c.likes.size, "is_zaned" to (user?.id in c.likes), "has_rated" to db.hasRated(c),
        "is_member" to (u?.isMember() == true), "title" to db.commentTitles(u),
    )
}

/** Comments the caller sees: approved ones and their own still under review. */
private fun Call.visible(c: Comment) = c.status == "approved" || (user != null && c.userId == user?.id)

private fun Call.comment(id: String) = db.comments.firstOrNull { it.id == id && visible(it) } ?: fail(404, "评论不存在")

private fun Call.commentConfig() = db.config.commentConfig

fun Router.commentRoutes() {
    get("/api/software/{id}/comments") {
        val s = visibleSoftware(path("id"))
        val type = q("type") ?: "1"
        val roots = db.comments.filter { it.softwareId == s.id && it.parentId == null && visible(it) }
            .sortedWith(
                compareByDescending<Comment> { it.pinned }
                    .thenByDescending { if (type == "2") it.likes.size.toLong() else it.createdAt }
                    .thenByDescending { it.createdAt },
            )
        val page = roots.pageByNumber(qInt("page", 1), qInt("limit", 10))
        val items = page.items.map { c ->
            commentBase(c) + obj(
                "replynum" to db.comments.count { it.parentId == c.id && visible(it) }, "is_pinned" to c.pinned,
                "status" to c.status, "parentId" to c.parentId,
            )
        }
        ok("data" to obj("comments" to items, "total" to page.total), "total" to page.total, "hasMore" to page.hasMore,
            "page" to page.page, "type" to type, "commentConfig" to commentConfig())
    }

    get("/api/software/comments/{commentId}/replies") {
        val root = comment(path("commentId"))
        val replies = db.comments.filter { it.parentId == root.id && visible(it) }.sortedBy { it.createdAt }
        val page = replies.pageByNumber(qInt("page", 1), qInt("limit", 8))
        val items = page.items.map { c ->
            val to = db.user(c.replyToUserId)
            commentBase(c) + obj("reply_to" to c.replyToUserId.orEmpty(), "replyto_nickname" to if (to == null) "" else db.displayName(to))
        }
        ok("data" to obj("comments" to items, "total" to page.total), "total" to page.total, "hasMore" to page.hasMore)
    }

    post("/api/software/{id}/comments") {
        val s = visibleSoftware(path("id"))
        val cfg = commentConfig()
        if (cfg.get("enabled")?.asBoolean == false) fail(403, "评论功能已关闭")
        val content = required("content", "评论内容")
        val max = cfg.get("maxLength")?.asInt ?: 500
        if (content.length > max) fail(400, "评论不能超过 $max 字")
        val perMinute = cfg.get("rateLimitPerMinute")?.asInt ?: 0
        if (perMinute > 0 && db.comments.count { it.userId == me.id && now - it.createdAt < 60_000 } >= perMinute) fail(429, "评论太频繁，请稍后再试")
        val target = str("reply")?.takeIf { it.isNotBlank() }?.let { comment(it) }
        if (target != null && target.softwareId != s.id) fail(400, "回复的评论不属于该软件")
        val review = cfg.get("requireReview")?.asBoolean == true
        val c = Comment(
            id = db.nextId("c"), softwareId = s.id, userId = me.id, content = content,
            parentId = target?.let { it.parentId ?: it.id }, replyToUserId = target?.userId,
            status = if (review) "pending" else "approved", createdAt = now,
        )
        db.comments += c
        if (target != null && !review) {
            db.notify(Notification(userId = target.userId, type = "comment_reply", title = "${db.displayName(me)} 回复了你的评论",
                body = content, softwareId = s.id, commentId = c.id, parentCommentId = c.parentId, actorUserId = me.id))
        }
        val msg = if (review) "评论已提交，审核通过后显示" else "评论成功"
        ok("msg" to msg, "message" to msg, "commentConfig" to cfg)
    }

    post("/api/software/comments/{commentId}/like") {
        val c = comment(path("commentId"))
        val liked = if (me.id in c.likes) { c.likes -= me.id; false } else { c.likes += me.id; true }
        if (liked) {
            db.notify(Notification(userId = c.userId, type = "comment_like", title = "${db.displayName(me)} 赞了你的评论",
                body = c.content, softwareId = c.softwareId, commentId = c.id, parentCommentId = c.parentId, actorUserId = me.id))
        }
        ok("data" to obj("action" to if (liked) "like" else "unlike", "is_zaned" to liked, "zan_count" to c.likes.size),
            "liked" to liked, "likeCount" to c.likes.size)
    }

    post("/api/software/comments/{commentId}/pin") {
        val c = comment(path("commentId"))
        if (!me.admin && db.softwareById(c.softwareId)?.uploaderId != me.id) fail(403, "只有作者或管理员可以置顶评论")
        if (c.parentId != null) fail(400, "只能置顶一级评论")
        c.pinned = bool("pinned") ?: fail(400, "缺少 pinned")
        ok("message" to if (c.pinned) "已置顶" else "已取消置顶", "pinned" to c.pinned)
    }

    delete("/api/software/comments/{commentId}") {
        val c = comment(path("commentId"))
        if (c.userId != me.id && !me.admin && db.softwareById(c.softwareId)?.uploaderId != me.id) fail(403, "无权删除该评论")
        db.comments.removeIf { it.id == c.id || it.parentId == c.id }
        ok("message" to "已删除", "msg" to "已删除")
    }
}
