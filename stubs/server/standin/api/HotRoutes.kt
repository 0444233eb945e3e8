// Stand-in for the app backend's community ("热点") endpoints: posts (feeds recommend / latest /
// hot with filters and search), topics, replies in threads, likes, pins, and the files attached
// to posts (direct links and download prepare), with reply and like notifications.
package com.mz.game.standin.api

import com.mz.game.standin.Call
import com.mz.game.standin.Files
import com.mz.game.standin.HotPost
import com.mz.game.standin.HotReply
import com.mz.game.standin.HotTopic
import com.mz.game.standin.Notification
import com.mz.game.standin.Router
import com.mz.game.standin.User
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok
import com.mz.game.standin.pageByNumber

fun typeLabel(type: String) = when (type) { "chat" -> "闲聊"; "recommend_software" -> "软件推荐"; "guide" -> "攻略"; "help" -> "求助"; else -> "其他" }

private fun Call.author(u: User?) = obj(
    "id" to u?.id.orEmpty(), "username" to u?.username.orEmpty(), "nickname" to db.displayName(u),
    "avatarUrl" to imageOrNull(u?.avatarKey.orEmpty()).orEmpty(), "isMember" to (u?.isMember(now) == true),
)

fun topicDto(t: HotTopic) = obj("id" to t.id, "name" to t.name, "sortOrder" to t.sortOrder, "enabled" to t.enabled)
fun imageDto(key: String) = obj("key" to key, "url" to Files.imageUrl(key))

fun Call.replyCount(p: HotPost) = db.replies.count { it.postId == p.id }

/** HotPostDto. */
fun Call.postDto(p: HotPost): Map<String, Any?> {
    val s = db.softwareById(p.softwareId)
    return obj(
        "id" to p.id, "type" to p.type, "typeLabel" to typeLabel(p.type), "title" to p.title, "content" to p.content,
        "author" to author(db.user(p.userId)),
        "software" to s?.let { obj("id" to it.id, "title" to it.title, "iconUrl" to Files.imageUrl(it.iconKey), "platform" to it.platform, "uploaderId" to it.uploaderId) },
        "topic" to db.topic(p.topicId)?.let(::topicDto), "images" to p.imageKeys.map(::imageDto),
        "files" to p.fileIds.mapNotNull(db::file).map { obj("id" to it.id, "fileName" to it.fileName, "fileSize" to Files.bytes(it).size.toLong(), "downloadUrl" to "") },
        "likeCount" to p.likes.size, "replyCount" to replyCount(p), "liked" to (user?.id in p.likes), "pinned" to p.pinned,
        "createdAt" to p.createdAt, "updatedAt" to p.updatedAt,
    )
}

private fun Call.replyDto(r: HotReply) = obj(
    "id" to r.id, "postId" to r.postId, "parentId" to r.parentId, "content" to r.content, "images" to r.imageKeys.map(::imageDto),
    "author" to author(db.user(r.userId)), "replyToUserId" to r.replyToUserId,
    "replyToNickname" to (db.user(r.replyToUserId)?.let { db.displayName(it) } ?: ""),
    "likeCount" to r.likes.size, "liked" to (user?.id in r.likes), "pinned" to r.pinned, "createdAt" to r.createdAt,
)

/** A post the caller may see: approved, their own, or any for a reviewer. */
private fun Call.post(id: String): HotPost =
    db.posts.firstOrNull { it.id == id && (it.status == "approved" || it.userId == user?.id || user?.canReview == true) } ?: fail(404, "帖子不存在")

private fun Call.reply(id: String): HotReply = db.replies.firstOrNull { it.id == id } ?: fail(404, "回复不存在")

/** Checks and writes the fields of a CreateHotPostRequest into [p]. */
private fun Call.applyPost(p: HotPost) {
    p.type = str("type")?.ifBlank { null } ?: "chat"
    p.title = required("title", "标题").take(80)
    p.content = required("content", "内容")
    p.softwareId = str("softwareId")?.ifBlank { null }?.also { if (db.softwareById(it)?.status != "approved") fail(400, "关联的软件不存在") }
    p.topicId = str("topicId")?.ifBlank { null }?.also { if (db.topic(it)?.enabled != true) fail(400, "话题不存在") }
    p.imageKeys = strings("imageKeys").toMutableList()
    p.fileIds = strings("fileIds").onEach { id -> if (db.file(id)?.ownerId != me.id) fail(400, "只能附加自己的文件") }.toMutableList()
    p.updatedAt = now
}

fun Router.hotRoutes() {
    get("/api/hot/posts") {
        val type = q("type"); val softwareId = q("softwareId"); val userId = q("userId"); val topicId = q("topicId")
        val words = q("q")?.lowercase()
        val list = db.posts.filter { p -> p.status == "approved" || (userId != null && p.userId == userId && userId == user?.id) }
            .filter { (type == null || it.type == type) && (softwareId == null || it.softwareId == softwareId) }
            .filter { (userId == null || it.userId == userId) && (topicId == null || it.topicId == topicId) }
            .filter { words == null || words in (it.title + "\n" + it.content).lowercase() }
        val heat = { p: HotPost -> p.likes.size + 2 * replyCount(p) }
        val sorted = when (q("tab")) {
            "latest" -> list.sortedByDescending { it.createdAt }
            "hot" -> list.sortedWith(compareByDescending(heat).thenByDescending { it.createdAt })
            else -> list.sortedWith(compareByDescending<HotPost> { it.pinned }.thenByDescending(heat).thenByDescending { it.createdAt })
        }
        val page = sorted.pageByNumber(qInt("page", 1), qInt("limit", 20)).map { postDto(it) }
        ok("items" to page.items, "total" to page.total, "hasMore" to page.hasMore, "page" to page.page)
    }

    get("/api/hot/topics") { ok("topics" to db.topics.filter { it.enabled }.sortedBy { it.sortOrder }.map(::topicDto)) }

    get("/api/hot/posts/{id}") { ok("post" to postDto(post(path("id")))) }

    post("/api/hot/posts") {
        val review = db.config.hotPostRequireReview
        val p = HotPost(id = db.nextId("hp"), userId = me.id, status = if (review) "pending" else "approved", createdAt = now)
        applyPost(p)
        db.posts += p
        ok("id" to p.id, "status" to p.status, "message" to if (review) "已提交，审核通过后展示" else "发布成功")
    }

    put("/api/hot/posts/{id}") {
        val p = post(path("id"))
        if (p.userId != me.id) fail(403, "只能编辑自己的帖子")
        applyPost(p)
        ok("id" to p.id, "status" to p.status, "message" to "已保存")
    }

    delete("/api/hot/posts/{id}") {
        val p = post(path("id"))
        if (p.userId != me.id && !me.admin) fail(403, "无权删除该帖子")
        db.posts.remove(p)
        db.replies.removeIf { it.postId == p.id }
        ok("id" to p.id, "message" to "已删除")
    }

    get("/api/hot/posts/{id}/replies") {
        val p = post(path("id"))
        val all = db.replies.filter { it.postId == p.id }
        val roots = all.filter { it.parentId == null }.sortedWith(
            if (q("type") == "2") compareByDescending<HotReply> { it.pinned }.thenByDescending { it.likes.size }.thenBy { it.createdAt }
            else compareByDescending<HotReply> { it.pinned }.thenBy { it.createdAt },
        )
        val page = roots.pageByNumber(qInt("page", 1), qInt("limit", 20))
        val items = page.items.flatMap { root -> listOf(root) + all.filter { it.parentId == root.id }.sortedBy { it.createdAt } }
        ok("items" to items.map { replyDto(it) }, "total" to page.total, "hasMore" to page.hasMore, "page" to page.page)
    }

    post("/api/hot/posts/{id}/replies") {
        val p = post(path("id"))
        val content = required("content", "回复内容")
        val target = str("replyId")?.ifBlank { null }?.let { reply(it) }?.also { if (it.postId != p.id) fail(400, "回复不属于该帖子") }
        val r = HotReply(
            id = db.nextId("hr"), postId = p.id, userId = me.id, parentId = target?.let { it.parentId ?: it.id },
            replyToUserId = target?.userId, content = content, imageKeys = strings("imageKeys").toMutableList(), createdAt = now,
        )
        db.replies += r
        db.notify(Notification(userId = target?.userId ?: p.userId, type = "hot_post_reply", title = "${db.displayName(me)} 回复了你",
            body = content, postId = p.id, replyId = r.id, actorUserId = me.id))
        ok("id" to r.id, "message" to "回复成功")
    }

    delete("/api/hot/replies/{replyId}") {
        val r = reply(path("replyId"))
        // Reviewers moderate replies as well (the app offers them the delete action).
        if (r.userId != me.id && !me.canReview && db.posts.firstOrNull { it.id == r.postId }?.userId != me.id) fail(403, "无权删除该回复")
        db.replies.removeIf { it.id == r.id || it.parentId == r.id }
        ok("id" to r.id, "message" to "已删除")
    }

    post("/api/hot/posts/{id}/like") {
        val p = post(path("id"))
        val liked = if (me.id in p.likes) { p.likes -= me.id; false } else { p.likes += me.id; true }
        if (liked) db.notify(Notification(userId = p.userId, type = "hot_post_like", title = "${db.displayName(me)} 赞了你的帖子", body = p.title, postId = p.id, actorUserId = me.id))
        ok("id" to p.id, "liked" to liked, "likeCount" to p.likes.size)
    }

    post("/api/hot/replies/{replyId}/like") {
        val r = reply(path("replyId"))
        val liked = if (me.id in r.likes) { r.likes -= me.id; false } else { r.likes += me.id; true }
        if (liked) db.notify(Notification(userId = r.userId, type = "hot_post_like", title = "${db.displayName(me)} 赞了你的回复", body = r.content, postId = r.postId, replyId = r.id, actorUserId = me.id))
        ok("id" to r.id, "liked" to liked, "likeCount" to r.likes.size)
    }

    post("/api/hot/posts/{id}/pin") {
        val p = post(path("id"))
        if (!me.admin) fail(403, "只有管理员可以置顶帖子")
        p.pinned = bool("pinned") ?: fail(400, "缺少 pinned")
        ok("id" to p.id, "pinned" to p.pinned, "message" to if (p.pinned) "已置顶" else "已取消置顶")
    }

    post("/api/hot/replies/{replyId}/pin") {
        val r = reply(path("replyId"))
        if (!me.admin && db.posts.firstOrNull { it.id == r.postId }?.userId != me.id) fail(403, "只有楼主或管理员可以置顶回复")
        r.pinned = bool("pinned") ?: fail(400, "缺少 pinned")
        ok("id" to r.id, "pinned" to r.pinned, "message" to if (r.pinned) "已置顶" else "已取消置顶")
    }

    /** A file attached to a post the caller may see. */
    fun Call.hotFile(id: String) = db.posts.firstOrNull { p -> id in p.fileIds && (p.status == "approved" || p.userId == me.id) }
        ?.let { db.file(id) } ?: fail(404, "文件不存在")

    post("/api/hot/files/{fileId}/download-url") {
        val f = hotFile(path("fileId"))
        ok("fileId" to f.id, "fileName" to f.fileName, "fileSize" to Files.bytes(f).size.toLong(), "downloadUrl" to grantLink(f))
    }

    post("/api/hot/files/{fileId}/download") { prepareDownload(hotFile(path("fileId")), 0) }
}
