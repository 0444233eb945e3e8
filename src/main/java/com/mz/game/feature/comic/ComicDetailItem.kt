/*
 * Renders the header block of a comic's detail view as a row, with a fixed-size cover on the left
 * and a text column on the right holding the title, album id, authors and view/like counts. It
 * reads everything from the ComicWorkDetailDto passed in and keeps no state of its own. As a
 * LazyItemScope extension it can only be called inside a lazy list item.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.ComicWorkDetailDto
import com.mz.game.ui.component.ComicAlbumIdRow
import com.mz.game.ui.component.ComicDirectImage

/**
 * 漫画详情头部信息。
 */
@Composable
internal fun LazyItemScope.ComicDetailItem(
    detail: ComicWorkDetailDto,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The cover is fixed at 96×128 dp and clipped after sizing, so the 8 dp rounded corners
        // apply to that box whatever the image's own size.
        ComicDirectImage(
            path = detail.coverUrl,
            contentDescription = detail.title,
            modifier = Modifier
                .size(width = 96.dp, height = 128.dp)
                .clip(RoundedCornerShape(8.dp))
        )
        // weight(1f) gives the column all width left after the cover and the 12 dp gap, so long
        // titles wrap instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = detail.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(6.dp))
            ComicAlbumIdRow(id = detail.id)
            Spacer(modifier = Modifier.height(6.dp))
            // A null author list shows no author line at all, and the spacer below still appears,
            // giving two 6 dp gaps in a row; an empty or all-blank list joins to a blank string
            // and falls back to "未知作者"; ["A","B"] becomes "A / B".
            detail.author?.joinToString(" / ")?.let { authorText ->
                Text(
                    text = authorText.ifBlank { "未知作者" },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // Counts are interpolated unformatted, so 1200 views and 35 likes read "1200 观看 · 35
            // 喜欢".
            Text(
                text = "${detail.views} 观看 · ${detail.likes} 喜欢",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }

}
