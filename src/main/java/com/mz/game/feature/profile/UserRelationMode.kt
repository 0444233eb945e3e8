/*
 * Two relation list modes, followers and following, each with its display title.
 */
package com.mz.game.feature.profile

enum class UserRelationMode(val title: String) { Followers("粉丝"), Following("关注"), }
