/*
 * Holds one page of relation items with the total count and a flag for further pages.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.UserRelationItemDto

data class UserRelationPage(
    val items: List<UserRelationItemDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int,
)
