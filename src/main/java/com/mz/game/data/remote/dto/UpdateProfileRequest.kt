/*
 * Request body in which nickname and bio are each optional and default to null.
 */
package com.mz.game.data.remote.dto

data class UpdateProfileRequest(
    val nickname: String? = null,
    val bio: String? = null,
)
