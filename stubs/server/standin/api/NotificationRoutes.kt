// Stand-in for the app backend's notification endpoints: the caller's notifications by category
// (official / review / reply / like), unread count, mark one or all read.
package com.mz.game.standin.api

import com.mz.game.standin.Call
import com.mz.game.standin.Notification
import com.mz.game.standin.Router
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok
import com.mz.game.standin.pageByNumber

/** Whether notification type [type] falls in filter [category] (null = all). */
private fun inCategory(type: String, category: String?) = when (category) {
    null -> true
    "official" -> type == "official"
    "review" -> type.endsWith("_approved") || type.endsWith("_rejected")
    "reply" -> type.endsWith("_reply")
    "like" -> type.endsWith("_like")
    else -> type == category
}

private fun Call.mine(category: String?): List<Notification> =
    db.notifications.filter { it.userId == me.id && inCategory(it.type, category) }.sortedByDescending { it.createdAt }

fun Router.notificationRoutes() {
    get("/api/user/notifications") {
        val page = mine(q("type")).pageByNumber(qInt("page", 1), qInt("limit", 20))
        ok(
            "items" to page.items.map { n ->
                obj(
                    "id" to n.id, "type" to n.type, "title" to n.title, "body" to n.body, "softwareId" to n.softwareId,
                    "softwareName" to db.softwareById(n.softwareId)?.title.orEmpty(), "commentId" to n.commentId,
                    "parentCommentId" to n.parentCommentId, "postId" to n.postId, "replyId" to n.replyId,
                    "actorUserId" to n.actorUserId, "actorNickname" to (db.user(n.actorUserId)?.let { db.displayName(it) } ?: ""),
                    "read" to n.read, "createdAt" to n.createdAt,
                )
            },
            "total" to page.total, "hasMore" to page.hasMore, "page" to page.page,
        )
    }

    get("/api/user/notifications/unread-count") { ok("unreadCount" to mine(null).count { !it.read }) }

    post("/api/user/notifications/{id}/read") {
        val n = db.notifications.firstOrNull { it.id == path("id") && it.userId == me.id } ?: fail(404, "通知不存在")
        n.read = true
        ok("message" to "已读")
    }

    post("/api/user/notifications/read-all") {
        mine(q("type")).forEach { it.read = true }
        ok("message" to "已全部标为已读")
    }
}
