package com.mz.game.feature.assistant.character

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.feature.assistant.ui.AssistantShapes

/** 顶栏上的当前角色：头像加名字（没绑角色时是「默认助手」），点一下打开角色中心。 */
@Composable
fun CharacterBadge(
    character: AiCharacterDto?,
    onOpenHub: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.clip(AssistantShapes.pill).clickable(onClick = onOpenHub),
        shape = AssistantShapes.pill,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(Modifier.padding(start = 4.dp, end = 10.dp, top = 3.dp, bottom = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            val avatar = character?.avatarUrl.orEmpty()
            if (avatar.isNotBlank()) {
                AsyncImage(
                    model = avatar, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.size(22.dp).clip(CircleShape),
                )
            } else {
                Icon(Icons.Filled.Face, contentDescription = null, modifier = Modifier.size(22.dp))
            }
            Text(
                character?.name?.ifBlank { null } ?: "默认助手",
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 4.dp).widthIn(max = 88.dp),
            )
        }
    }
}
