package com.mz.game.data.remote.dto

/** "广场草稿"——分享一条精彩对话，供他人接起来继续聊。 */
data class AiMarketDraftDto(
    val id: String = "",
    val title: String = "",
    val summary: String = "",
    val excerpt: String = "",
    val characterName: String = "",
    val persona: String = "",
    val greeting: String = "",
    val avatarUrl: String = "",
    val tags: List<AiMarketTagDto> = emptyList(),
    val messageCount: Int = 0,
    val preview: List<AiMarketDraftLineDto> = emptyList(),
    val authorId: String = "",
    val authorName: String = "",
    val authorAvatarUrl: String = "",
    /** 导入次数 */
    val imports: Int = 0,
    /** 是否本人发布 */
    val mine: Boolean = false,
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)
