/*
 * Renders one conversation-history row with the owner's avatar, a clickable title-and-subtitle
 * column that opens the conversation, and share and delete icon buttons. Each callback receives
 * the single item held by the instance. The owner may be null: the avatar then shows a fallback
 * name, and the subtitle names no character unless characterId is blank.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.data.remote.dto.AiConversationSummaryDto

internal class ConversationHistoryItemContent(
  private val owner: AiCharacterDto?,
  private val onOpen: (AiConversationSummaryDto) -> Unit,
  private val item: AiConversationSummaryDto,
  private val onPublish: (AiConversationSummaryDto) -> Unit,
  private val onDelete: (AiConversationSummaryDto) -> Unit,
) {
  @Composable
  operator fun invoke() {
    Row(modifier =
      androidx.compose.ui.Modifier
          .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp), verticalAlignment
        = androidx.compose.ui.Alignment.CenterVertically) {
      val owner = owner
      // A blank avatarUrl becomes null, so CharacterAvatar gets no URL. A null owner or a null
      // owner name falls back to a fixed name.
      CharacterAvatar(avatarUrl = owner?.avatarUrl?.takeIf { it.isNotBlank() }, name = owner?.name
          ?: "助", size = 38)
      Spacer(modifier =
        androidx.compose.ui.Modifier
            .width(12.dp))
      val onOpen = onOpen
      val item = item
      // weight(1f) gives the text column all the width left between the avatar and the buttons.
      // Only this column opens the conversation; the avatar and icons do not.
      Column(modifier =
        androidx.compose.ui.Modifier
            .weight(1f)
            .clickable { onOpen(item) }) {
        // A blank title shows a placeholder, and any title is cut to one line with an ellipsis.
        // The subtitle joins a name and the relative time with " · ", and listOfNotNull drops a
        // null name, so a non-blank characterId with a null owner leaves only the time.
        Text(text = item.title.ifBlank { "未命名对话" },
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        // Conversations without a character belong to the default assistant
        Text(
          text = listOfNotNull(
            item.characterId.takeIf(String::isBlank).let { if (it != null) "萌宅助手"
            else owner?.name },
            relativeTime(item.updatedAt),
          ).joinToString(" · "),
          style =
          MaterialTheme.typography.labelSmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
      val onPublish = onPublish
      val item1 = item
      // The share and delete buttons pass the same item to their own callbacks, separately from
      // the column's open click.
      IconButton(onClick = { onPublish(item1) }, content = {
        Icon(Icons.Default.Share, contentDescription = null)
      })
      val onDelete = onDelete
      val item2 = item
      IconButton(onClick = { onDelete(item2) }, content = {
        Icon(Icons.Default.Delete, contentDescription = null)
      })
    }
  }
}
