// Stand-in for the app backend's upload endpoints: the caller's software submissions (create,
// list, read, edit — back to review — and delete; reviewers and admins read and edit any) and
// software image uploads.
package com.mz.game.standin.api

import com.mz.game.standin.Call
import com.mz.game.standin.Files
import com.mz.game.standin.Router
import com.mz.game.standin.Software
import com.mz.game.standin.fail
import com.mz.game.standin.ok
import com.mz.game.standin.pageByOffset

/** The caller's submission [id]; with [reviewer], any submission for a reviewer or admin. */
private fun Call.mine(id: String, reviewer: Boolean = false): Software =
    db.softwareById(id)?.takeIf { it.uploaderId == me.id || reviewer && me.canReview } ?: fail(404, "投稿不存在")

/** Checks and writes the fields of a CreateSoftwareSubmissionRequest into [s]. */
private fun Call.applySubmission(s: Software) {
    val title = required("title", "标题")
    val category = db.category(str("categoryId")) ?: fail(400, "请选择分类")
    val file = db.file(str("fileId"))?.takeIf { it.ownerId == s.uploaderId && it.status == "completed" } ?: fail(400, "请选择已上传完成的文件")
    val platform = str("platform")?.ifBlank { null } ?: "android"
    val apk = Regex("""\.apk(\.\d+)*$""", RegexOption.IGNORE_CASE).containsMatchIn(file.fileName)
    if (platform == "android" && !apk) fail(400, "安卓游戏仅支持 APK 安装包")
    if (platform != "android" && apk) fail(400, "APK 文件请选择「安卓游戏」类型")
    s.title = title.take(60)
    s.categoryId = category.id
    s.tags = strings("tags").map(String::trim).filter(String::isNotEmpty).distinct().take(10).toMutableList()
    s.iconKey = required("iconKey", "图标")
    s.previewKeys = strings("previewImageKeys").toMutableList()
    s.fileId = file.id
    s.description = str("description").orEmpty()
    s.summary = s.description.lineSequence().firstOrNull().orEmpty().take(60)
    s.platform = platform
    s.orientation = str("contentOrientation")?.takeIf { it == "general" || it == "adult" } ?: "adult"
    s.status = "pending"
    s.rejectReason = ""
    s.updatedAt = now
}

fun Router.uploadRoutes() {
    get("/api/user/software/submissions") {
        val list = db.software.filter { it.uploaderId == me.id }.sortedByDescending { it.updatedAt }
        ok(*list.pageByOffset(qInt("offset", 0), qInt("limit", 20)).map { db.softwareDetail(it, me) }.fields())
    }

    post("/api/user/software/submissions") {
        val s = Software(id = db.nextId("sw"), uploaderId = me.id, createdAt = now)
        applySubmission(s)
        db.software += s
        ok("message" to "投稿已提交，等待审核", "item" to db.softwareDetail(s, me))
    }

    get("/api/user/software/submissions/{id}") { ok("item" to db.softwareDetail(mine(path("id"), reviewer = true), me)) }

    put("/api/user/software/submissions/{id}") {
        val s = mine(path("id"), reviewer = true)
        applySubmission(s)
        ok("message" to "修改已提交，等待重新审核", "item" to db.softwareDetail(s, me))
    }

    delete("/api/user/software/submissions/{id}") {
        val s = mine(path("id"))
        db.software.remove(s)
        db.comments.removeIf { it.softwareId == s.id }
        db.favorites.removeIf { it.softwareId == s.id }
        db.ratings.removeIf { it.softwareId == s.id }
        ok("message" to "投稿已删除")
    }

    post("/api/user/software/images/upload") {
        val key = storeImage("software/${me.id}")
        ok("key" to key, "url" to Files.imageUrl(key))
    }
}
