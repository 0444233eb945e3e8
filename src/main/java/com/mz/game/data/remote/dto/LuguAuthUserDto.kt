/*
 * Carries user profile fields; every field is nullable, defaulting to null.
 */
package com.mz.game.data.remote.dto

data class LuguAuthUserDto(
    val id: Long? = null,
    val userName: String? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null
)
