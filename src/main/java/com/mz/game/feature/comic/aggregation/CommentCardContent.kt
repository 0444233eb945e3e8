/*
 * Renders the reply block of a comment card as a padded column: up to two child replies, each
 * shown as an author name followed by text clipped to three lines, then an optional label with the
 * reply total. Colors come from the passed scheme and text sizes from the current MaterialTheme
 * typography.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mz.game.data.remote.dongman.DongmanCommentItem

/**
 * 评论卡片中的楼中楼区域：最多显示 2 条回复，回复总数更多时显示回复计数。
 */
@Composable
internal fun CommentCardContent(item: DongmanCommentItem, scheme: ColorScheme){
    // Shows at most two replies. The count line appears when the server's total is larger
    // than the number of replies that were loaded, or when loaded replies are not shown.
    Column(modifier = Modifier.padding(10.dp)) {
        // On an empty children list nothing is drawn here, so only the count label can appear.
        item.children.take(2).forEachIndexed { index, child ->
            if (index > 0) {
                // The gap goes only between replies, never above the first one.
                Spacer(Modifier.height(6.dp))
            }
            Row {
                Text(
                    text = child.userName,
                    color = scheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.width(6.dp))
                // Weight gives the content whatever width the name and gap leave, so long text
                // wraps and ellipsizes inside the row.
                Text(
                    text = child.content,
                    modifier = Modifier.weight(1f),
                    color = scheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // With childrenTotal 5 and 2 loaded, the first clause shows the label; with 3 loaded and
        // childrenTotal 3, the second clause shows it because only two are drawn.
        if (item.childrenTotal > item.children.size || item.children.size > 2) {
            Text(
                text = "共 ${item.childrenTotal} 条回复",
                modifier = Modifier.padding(top = 6.dp),
                color = scheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
