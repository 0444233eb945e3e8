/*
 * Profile page tabs, each carrying the title shown for it.
 */
package com.mz.game.feature.profile

enum class UserProfileTab(val title: String) {
    Apps("应用"),
    Posts("帖子"),
    Comments("评论"),
}
