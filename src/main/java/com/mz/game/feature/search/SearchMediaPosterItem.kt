/*
 * Renders one poster card at a fixed 108 dp width, with a rounded, cropped cover, a title of up to
 * two lines and an optional one-line subtitle. The card does not receive a poster directly. It
 * reads its poster from items by index, so the caller passes the row's list together with the
 * current index. A tap anywhere on the card sends the poster's id to onClick.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
internal fun LazyItemScope.SearchMediaPosterItem(
    index: Int,
    items: List<SearchPoster>,
    onClick: (String) -> Unit
) {
    // Indexing throws if index is outside items, so the caller must keep index within items.size.
    val poster = items[index]
    Column(
        modifier = Modifier
            .width(108.dp)
            .clickable { onClick(poster.id) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With an aspect ratio of 0.72, the box height is width / 0.72, so a 108 dp card has a 150
        // dp tall cover. The background colour stays visible while the image loads, or if it draws
        // nothing.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.72f)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
        ) {
            // matchParentSize fills the box without changing the size the box measures. Crop
            // scales the image to cover the whole box and trims the overflow instead of
            // letterboxing.
            AsyncImage(
                model = poster.coverUrl,
                contentDescription = poster.title,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(Modifier.height(6.dp))
        // The fixed 36 dp height reserves room for two lines even when a title is short, so
        // subtitles line up across neighbouring cards.
        Text(
            text = poster.title,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.height(36.dp)
        )
        // Subtitles that are empty or only whitespace are skipped, so the card then ends right
        // after the title.
        if (poster.subtitle.isNotBlank()) {
            Text(
                text = poster.subtitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
