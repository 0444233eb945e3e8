/*
 * Builds the character hub header: a semibold title and a small primary-coloured hint, each picked
 * by a when chain over the passed-in states, which this function only reads.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.mz.game.data.remote.dto.AiCharacterDto

@Composable
internal fun CharacterHubTitle(
    mustCreate: Boolean,
    characters: List<AiCharacterDto>,
    tagDraftState: MutableState<TagDraft?>,
    tagLibraryOpenState: MutableState<Boolean>,
    marketOpenState: MutableState<Boolean>,
    historyOpenState: MutableState<Boolean>,
    draftState: MutableState<CharacterDraft?>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Branch order sets precedence: a tag draft beats the tag library, market and history, and
        // the character draft counts only once no panel is open; with market and history both
        // true, the market title shows.
        val title = when {
            // A null id marks a new, unsaved draft, and the same test splits the new and edit
            // character titles below.
            tagDraftState.value != null ->
                if (tagDraftState.value?.id == null) "新建标签" else "编辑标签"
            tagLibraryOpenState.value -> "角色标签"
            marketOpenState.value -> "AI 市场"
            historyOpenState.value -> "历史聊天"
            draftState.value == null -> "我的 AI 角色"
            draftState.value?.id == null -> "新建角色"
            else -> "编辑角色"
        }
        Text(title, fontWeight = FontWeight.SemiBold)
        // The hint ignores the character draft, and the create prompt needs mustCreate, an empty
        // list and no open panel.
        val hint = when {
            tagLibraryOpenState.value || tagDraftState.value != null ->
                "标签能反复用。挂到角色上，说话时就会带上"
            marketOpenState.value ->
                "角色卡一键导入，半成品对话可以直接沿用"
            historyOpenState.value ->
                "点一条就接着聊，标题是 AI 总结的"
            mustCreate && characters.isEmpty() ->
                "先造一个属于你的 AI，再开始对话"
            else -> "角色决定它叫什么、怎么说话"
        }
        Text(
            hint,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
