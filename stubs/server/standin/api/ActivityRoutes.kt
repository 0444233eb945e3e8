// Stand-in for the app backend's activity center: activities with the caller's progress counted
// from their approved uploads and posts inside the activity's window, and joining.
package com.mz.game.standin.api

import com.mz.game.standin.Activity
import com.mz.game.standin.Call
import com.mz.game.standin.Router
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok

private fun goalLabel(type: String) = when (type) { "upload" -> "上传软件"; "hot_post" -> "发布热帖"; else -> "上传软件并发布热帖" }

private fun Call.activityDto(a: Activity): Map<String, Any?> {
    val start = a.startAt
    val uploads = db.software.count { it.uploaderId == me.id && it.status == "approved" && it.createdAt >= start }
    val posts = db.posts.count { it.userId == me.id && it.status == "approved" && it.createdAt >= start && (a.goalTopicId == null || it.topicId == a.goalTopicId) }
    val needUpload = a.goalType != "hot_post"
    val needPost = a.goalType != "upload"
    val details = buildList {
        if (needUpload) add(obj("label" to "上传软件", "current" to minOf(uploads, a.goalCount), "goal" to a.goalCount))
        if (needPost) add(obj("label" to "发布热帖", "current" to minOf(posts, a.goalPostCount), "goal" to a.goalPostCount))
    }
    val progress = details.sumOf { it["current"] as Int }
    val goal = details.sumOf { it["goal"] as Int }
    val done = progress >= goal
    return obj(
        "id" to a.id, "title" to a.title, "description" to a.description, "iconUrl" to imageOrNull(a.iconKey).orEmpty(),
        "popupImageUrl" to imageOrNull(a.popupImageKey).orEmpty(), "goalType" to a.goalType, "goalTypeLabel" to goalLabel(a.goalType),
        "goalCount" to a.goalCount, "goalPostCount" to a.goalPostCount, "goalTopicId" to a.goalTopicId,
        "goalTopicName" to db.topic(a.goalTopicId)?.name.orEmpty(), "progress" to progress, "progressUpload" to uploads,
        "progressHotPost" to posts, "progressDetails" to details,
        "progressHint" to if (done) "已完成，奖励将在活动结束后发放" else "还差 ${goal - progress} 项完成",
        "eligible" to done, "joined" to (me.id in a.joined), "startAt" to a.startAt, "endAt" to a.endAt, "sortOrder" to a.sortOrder,
    )
}

fun Router.activityRoutes() {
    get("/api/activities") {
        ok("items" to db.activities.filter { a -> a.endAt?.let { it > now } ?: true }.sortedBy { it.sortOrder }.map { activityDto(it) })
    }

    post("/api/activities/{id}/join") {
        val a = db.activities.firstOrNull { it.id == path("id") } ?: fail(404, "活动不存在")
        if (a.endAt?.let { it <= now } == true) fail(400, "活动已结束")
        val already = !a.joined.add(me.id)
        ok("message" to if (already) "你已参与该活动" else "参与成功", "joined" to true)
    }
}
