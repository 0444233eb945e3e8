package com.mz.game.data.remote.dto

/**
 * 删除留言响应
 */
data class SoftwareDeleteResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
