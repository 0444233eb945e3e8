// Stand-in for the app backend's JSON views: the shapes (keys and types of the app's DTOs in
// data/remote/dto) that several route files share, computed from the records.
package com.mz.game.standin.api

import com.mz.game.standin.Comment
import com.mz.game.standin.Db
import com.mz.game.standin.Files
import com.mz.game.standin.Software
import com.mz.game.standin.User
import com.mz.game.standin.obj
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun dateTime(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(ms))
fun date(ms: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))
fun imageOrNull(key: String) = key.takeIf { it.isNotBlank() }?.let(Files::imageUrl)

fun sizeText(bytes: Long): String = when {
    bytes >= 1L shl 30 -> "%.2f GB".format(Locale.US, bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> "%.2f MB".format(Locale.US, bytes / (1L shl 20).toDouble())
    bytes >= 1024 -> "%.1f KB".format(Locale.US, bytes / 1024.0)
    else -> "$bytes B"
}

fun platformLabel(p: String) = when (p) { "android" -> "安卓游戏"; "pc" -> "PC游戏"; else -> "其他" }
fun orientationLabel(o: String) = if (o == "general") "大众级" else "成人级"

/** UserDto (auth answers). */
fun userDto(u: User) = obj(
    "id" to u.id, "username" to u.username, "email" to u.email, "nickname" to u.nickname, "bio" to u.bio,
    "avatarUrl" to imageOrNull(u.avatarKey), "backgroundUrl" to imageOrNull(u.backgroundKey),
    "is_admin" to if (u.admin) 1 else 0, "is_reviewer" to if (u.reviewer) 1 else 0,
    "is_member" to if (u.isMember()) 1 else 0, "member_expires_at" to u.memberUntil.takeIf { u.isMember() },
)

fun Db.displayName(u: User?) = u?.nickname?.ifBlank { u.username } ?: "已注销用户"

fun Db.fileSize(fileId: String): Long = file(fileId)?.let { Files.bytes(it).size.toLong() } ?: 0L

class RatingSummary(val avg: Double, val count: Int, val distribution: List<Int>)

fun Db.ratingOf(softwareId: String): RatingSummary {
    val list = ratings.filter { it.softwareId == softwareId }
    val avg = if (list.isEmpty()) 0.0 else Math.round(list.map { it.rating }.average() * 10) / 10.0
    return RatingSummary(avg, list.size, (1..5).map { star -> list.count { it.rating == star } })
}

/** Approved software of the public library (what anyone may list). */
fun Db.publicSoftware(): List<Software> = software.filter { it.status == "approved" }

/** SoftwareListItemDto. */
fun Db.softwareListItem(s: Software): Map<String, Any?> {
    val r = ratingOf(s.id)
    return obj(
        "id" to s.id, "title" to s.title, "categoryId" to s.categoryId, "categoryName" to category(s.categoryId)?.name.orEmpty(),
        "tags" to s.tags, "summary" to s.summary, "iconUrl" to Files.imageUrl(s.iconKey),
        "previewUrls" to s.previewKeys.map(Files::imageUrl), "downloadCount" to s.downloadCount,
        "packageSize" to sizeText(fileSize(s.fileId)), "publishDate" to date(s.createdAt),
        "avgRating" to r.avg, "ratingCount" to r.count, "platform" to s.platform, "platformLabel" to platformLabel(s.platform),
        "contentOrientation" to s.orientation, "contentOrientationLabel" to orientationLabel(s.orientation),
    )
}

/** SoftwareDetailDto, with the viewer's own rating. */
fun Db.softwareDetail(s: Software, viewer: User?): Map<String, Any?> {
    val r = ratingOf(s.id)
    val uploader = user(s.uploaderId)
    val file = file(s.fileId)
    val size = fileSize(s.fileId)
    return softwareListItem(s) - "summary" - "packageSize" + obj(
        "iconKey" to s.iconKey, "previewImageKeys" to s.previewKeys, "fileId" to s.fileId,
        "file" to file?.let { obj("id" to it.id, "fileName" to it.fileName, "fileSize" to size, "packageSize" to sizeText(size)) },
        "description" to s.description, "uploaderBio" to uploader?.bio.orEmpty(),
        "uploader" to uploader?.let { obj("id" to it.id, "username" to it.username, "nickname" to displayName(it), "avatarUrl" to imageOrNull(it.avatarKey)) },
        "status" to s.status, "rejectReason" to s.rejectReason, "starDistribution" to r.distribution,
        "userRating" to viewer?.let { v -> ratings.firstOrNull { it.softwareId == s.id && it.userId == v.id }?.rating },
        "isOverride" to false,
    )
}

/** Comment titles (badges) of a commenter. */
fun Db.commentTitles(u: User?): List<Map<String, Any?>> = buildList {
    if (u == null) return@buildList
    if (u.admin) add(obj("title" to "管理员", "level" to 3))
    if (u.reviewer) add(obj("title" to "审核员", "level" to 2))
    if (u.isMember()) add(obj("title" to "赞赏会员", "level" to 1))
}

fun Db.hasRated(c: Comment) = ratings.any { it.softwareId == c.softwareId && it.userId == c.userId }
