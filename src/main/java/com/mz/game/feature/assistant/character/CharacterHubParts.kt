package com.mz.game.feature.assistant.character

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.data.remote.dto.AiPromptTagDto
import com.mz.game.feature.assistant.ui.AssistantShapes

/** 角色市场等列表里用到的固定文字色。 */
object GameColors {
    /** 次要说明文字（空列表提示等）。 */
    val TextSecondary = Color(0xFF8A8F98)
}

/**
 * 角色头像：有地址显示图片，否则是圆底上的名字首字。[size] 以 dp 计。
 */
@Composable
fun CharacterAvatar(avatarUrl: String?, name: String, size: Int = 40) {
    val colors = MaterialTheme.colorScheme
    val modifier = Modifier.size(size.dp).clip(CircleShape)
    if (!avatarUrl.isNullOrBlank()) {
        AsyncImage(model = avatarUrl, contentDescription = name, contentScale = ContentScale.Crop, modifier = modifier)
    } else {
        Box(modifier.background(colors.primaryContainer), contentAlignment = Alignment.Center) {
            Text(
                name.trim().take(1).ifBlank { "助" },
                color = colors.onPrimaryContainer,
                fontWeight = FontWeight.SemiBold,
                fontSize = (size * 0.42f).sp,
            )
        }
    }
}

/** 角色挂着的提示词标签，横向一排小胶囊，放不下可横滑。 */
@Composable
fun TagChipRow(tags: List<AiPromptTagDto>) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        tags.forEach { tag ->
            Surface(shape = AssistantShapes.pill, color = MaterialTheme.colorScheme.secondaryContainer) {
                Text(
                    tag.name,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            }
        }
    }
}

/**
 * 角色卡片的内容：把一个角色和列表的各个回调交给 [CharacterListItemContent]。
 */
internal fun CharacterCardBody(
    dto: AiCharacterDto,
    onPublish: (AiCharacterDto) -> Unit,
    busy: Boolean,
    onEdit: (AiCharacterDto) -> Unit,
    onDelete: (AiCharacterDto) -> Unit,
    onStartChat: (AiCharacterDto) -> Unit,
    onBind: (AiCharacterDto) -> Unit,
    boundId: String?,
    groupIds: Set<String>,
    onGroupChange: (AiCharacterDto, Boolean) -> Unit,
): @Composable () -> Unit = {
    CharacterListItemContent(
        item = dto,
        onPublish = onPublish,
        busy = busy,
        onEdit = onEdit,
        onDelete = onDelete,
        onStartChat = onStartChat,
        onBind = onBind,
        boundId = boundId,
        groupIds = groupIds,
        onGroupChange = onGroupChange,
    )
}
