package com.mz.game.data.remote.dto

/** 审核端更新软件内容申请体（含状态，可一并改审核状态） */
data class ReviewSoftwareUpdateRequest(
    val title: String,
    val categoryId: String,
    val platform: String,
    val tags: List<String>,
    val description: String,
    val iconKey: String,
    val previewImageKeys: List<String>,
    val fileId: String,
    val status: String,
    val rejectReason: String? = null
)
