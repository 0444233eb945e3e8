package com.mz.game.feature.upload

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Holds the picker launcher, the Context used to build Coil image requests, and the icon state
 * that decides what the tile shows.
 */
internal class UploadIconItem(
    private val iconPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val iconImage: MutableState<UploadedImage?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            text = "应用图标",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        // The top padding separates the row from the title, and the 12 dp spacing sits between the
        // tile and the caption.
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same shape is used for clip and border, so the outline matches the rounded
            // clipped image.
            val roundedCornerShape = RoundedCornerShape(16.dp)
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip(roundedCornerShape)
                    .border(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.outline,
                        shape = roundedCornerShape,
                    )
                    .clickable { iconPicker.launch("image/*") },
                contentAlignment = Alignment.Center,
            ) {
                // Shows the uploaded icon, or an add icon while none is picked yet.
                if (iconImage.value != null) {
                    // The non-null assertion relies on the null check just above, which reads the
                    // same state.
                    val icon = iconImage.value!!
                    // Crossfade fades the image in once it loads. Crop scales it to cover the
                    // whole square and trims the overflow rather than leaving empty bands.
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(icon.url).crossfade(true).build(),
                        contentDescription = "图标",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // A null description marks this add icon as decorative for accessibility
                    // services.
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = null,
                    )
                }
            }
            // The caption stays the same whether or not an icon has been picked.
            Text(
                text = "点击上传图标（R2 图床）",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
