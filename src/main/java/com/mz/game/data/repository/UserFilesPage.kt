/*
 * One page of user file DTOs with a total count and a more-pages flag.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.UserFileDto

data class UserFilesPage(
    val files: List<UserFileDto>,
    val total: Int,
    val hasMore: Boolean,
)
