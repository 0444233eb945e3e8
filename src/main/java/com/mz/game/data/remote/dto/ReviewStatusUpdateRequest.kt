package com.mz.game.data.remote.dto

/** 审核端更新审核状态申请体 */
data class ReviewStatusUpdateRequest(
    val status: String,
    val rejectReason: String? = null
)
