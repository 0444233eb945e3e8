// Stand-in for the app backend's public profile endpoints: profiles with counts, followers and
// following, a user's software and comments, and follow / unfollow.
package com.mz.game.standin.api

import com.mz.game.standin.Call
import com.mz.game.standin.Follow
import com.mz.game.standin.Router
import com.mz.game.standin.User
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok
import com.mz.game.standin.pageByNumber

private fun Call.stats(u: User) = obj(
    "softwareCount" to db.software.count { it.uploaderId == u.id && it.status == "approved" },
    "hotPostCount" to db.posts.count { it.userId == u.id && it.status == "approved" },
    "followingCount" to db.follows.count { it.followerId == u.id },
    "followerCount" to db.follows.count { it.followeeId == u.id },
)

private fun Call.isFollowing(u: User) = db.follows.any { it.followerId == me.id && it.followeeId == u.id }

private fun Call.profile(u: User?): Map<String, Any?> {
    u ?: fail(404, "用户不存在")
    return ok(
        "user" to obj(
            "id" to u.id, "username" to u.username, "nickname" to db.displayName(u), "bio" to u.bio,
            "avatarUrl" to imageOrNull(u.avatarKey), "backgroundUrl" to imageOrNull(u.backgroundKey), "is_member" to if (u.isMember(now)) 1 else 0,
        ),
        "stats" to stats(u), "isSelf" to (u.id == me.id), "isFollowing" to isFollowing(u),
    )
}

private fun Call.target() = db.user(path("userId")) ?: fail(404, "用户不存在")

private fun Call.relationPage(users: List<User?>): Map<String, Any?> {
    val page = users.filterNotNull().pageByNumber(qInt("page", 1), qInt("limit", 20))
    return ok(
        "items" to page.items.map { obj("id" to it.id, "username" to it.username, "nickname" to db.displayName(it), "bio" to it.bio, "avatarUrl" to imageOrNull(it.avatarKey)) },
        "total" to page.total, "hasMore" to page.hasMore, "page" to page.page, "totalPages" to page.totalPages,
    )
}

fun Router.userRoutes() {
    get("/api/users/{userId}/profile") { profile(db.user(path("userId"))) }

    get("/api/users/by-username/{username}/profile") { profile(db.users.firstOrNull { it.username.equals(path("username"), true) }) }

    get("/api/users/{userId}/followers") {
        val u = target()
        relationPage(db.follows.filter { it.followeeId == u.id }.sortedByDescending { it.createdAt }.map { db.user(it.followerId) })
    }

    get("/api/users/{userId}/following") {
        val u = target()
        relationPage(db.follows.filter { it.followerId == u.id }.sortedByDescending { it.createdAt }.map { db.user(it.followeeId) })
    }

    get("/api/users/{userId}/software") {
        val u = target()
        val list = db.software.filter { it.uploaderId == u.id && it.status == "approved" }.sortedByDescending { it.createdAt }
        ok(*list.pageByNumber(qInt("page", 1), qInt("limit", 20)).map(db::softwareListItem).fields())
    }

    get("/api/users/{userId}/comments") {
        val u = target()
        val list = db.comments.filter { it.userId == u.id && it.status == "approved" }.sortedByDescending { it.createdAt }
        val page = list.pageByNumber(qInt("page", 1), qInt("limit", 20))
        ok(
            "items" to page.items.map { c ->
                val s = db.softwareById(c.softwareId)
                obj(
                    "id" to c.id, "content" to c.content, "comdate" to dateTime(c.createdAt), "userId" to u.id,
                    "nickname" to db.displayName(u), "username" to u.username, "usertx" to imageOrNull(u.avatarKey).orEmpty(),
                    "zan_count" to c.likes.size, "is_member" to u.isMember(now),
                    "software" to s?.let { obj("id" to it.id, "title" to it.title, "iconUrl" to imageOrNull(it.iconKey).orEmpty()) },
                )
            },
            "total" to page.total, "hasMore" to page.hasMore, "page" to page.page, "totalPages" to page.totalPages,
        )
    }

    post("/api/users/{userId}/follow") {
        val u = target()
        if (u.id == me.id) fail(400, "不能关注自己")
        val following = if (isFollowing(u)) {
            db.follows.removeIf { it.followerId == me.id && it.followeeId == u.id }
            false
        } else {
            db.follows += Follow(me.id, u.id, createdAt = now)
            true
        }
        ok("message" to if (following) "已关注" else "已取消关注", "isFollowing" to following, "stats" to stats(u))
    }
}
