/*
 * Plain user record whose id, userName and nickname are all nullable.
 */
package com.mz.game.data.remote.dto

data class ExternalHubAuthUserDto(
    val id: Long? = null,
    val userName: String? = null,
    val nickname: String? = null,
)
