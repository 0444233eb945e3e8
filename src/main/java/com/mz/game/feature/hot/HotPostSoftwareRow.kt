/*
 * Draws one software entry of a hot post as a padded horizontal row: a 28dp rounded icon loaded
 * from the entry's icon URL, followed by its title on a single line. The class keeps the DTO from
 * construction and emits the row when it is called as a composable, so the call must happen inside
 * composition.
 */
package com.mz.game.feature.hot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import com.mz.game.data.remote.dto.HotPostSoftwareDto

class HotPostSoftwareRow(
    private val software: HotPostSoftwareDto,
) {
    @Composable
    operator fun invoke() = Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Coil loads the image asynchronously. The surfaceContainer background is clipped to the
        // same 6dp rounded shape, so a tile shows while the image loads or if it fails, and Crop
        // fills the square without distortion.
        AsyncImage(
            model = software.iconUrl,
            contentDescription = null,
            modifier =
                Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainer),
            contentScale = ContentScale.Crop,
        )
        // weight(1f) gives the title all the width left after the icon, so a long title is cut to
        // one line with an ellipsis instead of running past the row.
        Text(
            software.title,
            modifier = Modifier.padding(start = 8.dp).weight(1f),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
