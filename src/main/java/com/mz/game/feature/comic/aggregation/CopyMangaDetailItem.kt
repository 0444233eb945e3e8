/*
 * Renders one header row for a manga work, with a fixed 110 by 150 dp cover on the left and a text
 * column on the right holding the title, the author and an optional status. The work is fixed when
 * the instance is built, and each call of the instance as a composable draws the row from it.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.copymanga.CopyMangaWorkDetail

/**
 * 漫画详情页列表项组件，展示封面、标题、作者与状态。
 */
internal class CopyMangaDetailItem(
    private val work: CopyMangaWorkDetail
) {
    /**
     * Lays out its content from the captured work alone; the row scope is what lets the text
     * column use weight.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(verticalAlignment = Alignment.Top) {
            // The cover URL and title are passed by position, and the modifier fixes the cover at
            // 110 by 150 dp with 10 dp rounded corners.
            CopyMangaCoverImage(
                work.coverUrl,
                work.title,
                modifier = Modifier
                    .width(110.dp)
                    .height(150.dp)
                    .clip(RoundedCornerShape(10.dp))
            )
            Spacer(modifier = Modifier.size(12.dp))
            // weight(1f) gives the column all the width left after the 110 dp cover and 12 dp
            // spacer, so long text wraps beside the cover.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = work.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(6.dp))
                // An empty or whitespace-only author shows a fixed placeholder label, so this line
                // always appears.
                Text(
                    text = work.author.ifBlank { "未知作者" },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // When status is blank, both the 4 dp spacer and the status text are left out, so
                // no gap remains under the author.
                if (work.status.isNotBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = work.status,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}
