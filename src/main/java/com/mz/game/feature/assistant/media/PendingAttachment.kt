package com.mz.game.feature.assistant.media

import java.io.File
import java.util.UUID

/**
 * 输入栏里待发送的一个附件：已落地到本地缓存的图片或音频文件。
 * [id] 只用于界面里区分与移除。
 */
data class PendingAttachment(
    val id: String = UUID.randomUUID().toString(),
    val kind: MediaKind,
    val file: File,
    val mimeType: String,
    val displayName: String,
)
