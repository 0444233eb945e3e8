package com.mz.game.feature.assistant.character

import java.io.File

/** 角色编辑/新建页的可编辑草稿。*/
internal data class CharacterDraft(
    val id: String? = null,
    val name: String = "",
    val persona: String = "",
    val greeting: String = "",
    val replacePrompt: Boolean = true,
    val avatarUrl: String = "",        // 在线头像地址
    val localAvatar: File? = null,     // 本地头像文件
    val tagIds: List<String> = emptyList(), // 角色所属标签
)
