/*
 * Builds the string keys for the local cache by joining a fixed prefix and the request parameters
 * with colons. A null optional argument becomes an empty segment, so null and "" produce the same
 * key. APP_STATUS and the home-extras keys are fixed constants. Every other key is a function, so
 * each combination of arguments gets its own cache entry.
 */
package com.mz.game.data.local.cache

import com.mz.game.feature.home.HomeSection

/**
 * 缓存 key 常量与生成器。
 */
object CacheKeys {
    // === App status ===
    const val APP_STATUS = "app_status"

    // === 软件分类（全局唯一，不按 platform 切分）===
    fun categories() = "software_categories"

    // === 首页 ===
    fun softwareHome(limit: Int, platform: String? = null) =
        "software_home:$limit:${platform ?: ""}"

    // === 首页扩展 ===
    const val HOME_EXTRAS = "home_extras:v1"
    /** 置顶热帖单独缓存 */
    const val HOME_PINNED_HOT = "home_pinned_hot:v1"

    /**
     * The page window is part of the key: with limit 20 and offset 40 the key ends in ":20:40", so
     * each page is stored separately.
     */
    fun softwareHomeSection(section: HomeSection, limit: Int, offset: Int) =
        "software_home_section:${section.apiValue}:$limit:$offset"

    // === 软件列表/详情（含当前用户维度）===
    fun softwareList(categoryId: String?, query: String?, limit: Int, offset: Int) =
        "software_list:${categoryId ?: ""}:${query ?: ""}:$limit:$offset"
    /**
     * The detail, my-rating and my-favorite keys hold only the software id and have no user
     * segment.
     */
    fun softwareDetail(id: String) = "software_detail:$id"
    fun mySoftwareRating(id: String) = "software_my_rating:$id"
    fun mySoftwareFavorite(id: String) = "software_my_favorite:$id"
    fun favorites(limit: Int, offset: Int) = "software_favorites:$limit:$offset"

    // === 评论 ===
    fun softwareComments(softwareId: String, type: String, page: Int, limit: Int) =
        "software_comments:$softwareId:$type:$page:$limit"
    /**
     * Replies are paged by page number, not by offset like the list keys.
     */
    fun softwareCommentReplies(commentId: String, page: Int, limit: Int) =
        "software_comment_replies:$commentId:$page:$limit"

    // === 用户相关 ===
    fun completedFiles(query: String?, limit: Int, offset: Int) =
        "user_files:${query ?: ""}:$limit:$offset"
    /**
     * Takes no arguments, so the whole submission list shares one entry.
     */
    fun mySubmissions() = "user_my_submissions"
    fun submissionEdit(id: String) = "user_submission_edit:$id"

    // === 用户主页 / 关注 / 粉丝 ===
    fun userProfile(userId: String) = "user_profile:$userId"
    fun userProfileByUsername(username: String) = "user_profile_username:$username"
    fun userSoftware(userId: String, page: Int, limit: Int) = "user_software:$userId:$page:$limit"
    fun userComments(userId: String, page: Int, limit: Int) = "user_comments:$userId:$page:$limit"
    /**
     * The followers and following keys differ only in their prefix.
     */
    fun userFollowers(userId: String, page: Int, limit: Int) = "user_followers:$userId:$page:$limit"
    fun userFollowing(userId: String, page: Int, limit: Int) = "user_following:$userId:$page:$limit"

    // === 通知 ===
    fun notifications(type: String?, page: Int, limit: Int) =
        "notifications:${type ?: ""}:$page:$limit"
    /**
     * Takes no parameters, so there is a single unread-count entry.
     */
    fun unreadNotificationCount() = "notifications_unread_count"

    // === 热帖 ===
    fun hotPosts(tab: String, type: String?, softwareId: String?, userId: String?, topicId: String?, page: Int, limit: Int) =
        "hot_posts:$tab:${type ?: ""}:${softwareId ?: ""}:${userId ?: ""}:${topicId ?: ""}:$page:$limit"
}
