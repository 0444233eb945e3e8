/*
 * One page of a user's profile comments with a total and paging flags.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.UserProfileCommentDto

data class UserCommentsPage(
    val items: List<UserProfileCommentDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int,
)
