/*
 * Builds the preview-image block of an upload form as one lazy-list item: a title row with a live
 * upload counter, then a horizontal strip of thumbnails with delete buttons and a trailing add
 * tile. The image list and the counter come from the caller as snapshot state, so other code
 * changing them here recomposes this block. The picker launcher is only passed on to
 * PreviewAddItem, while deletions mutate the shared list directly.
 */
package com.mz.game.feature.upload

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

internal class PreviewHeader(
    private val previewPicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val uploadingPreviewCount: MutableIntState,
    private val previewImages: SnapshotStateList<UploadedImage>
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "预览图（2～5 张，可多选）",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // Reading intValue subscribes this composable to the counter, so the spinner shows
            // while it is above zero; a count of 3 renders "上传中 3", and it disappears again at 0.
            if (uploadingPreviewCount.intValue > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                    Text(
                        text = "上传中 ${uploadingPreviewCount.intValue}",
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
            }
        }
        LazyRow(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // No key is given, so items are tracked by position and thumbnails after a deleted one
            // shift down a slot.
            items(previewImages) { image ->
                Box {
                    // Crop fills the fixed 90 by 140 dp frame and trims the overflow; the null
                    // description leaves thumbnails unannounced to accessibility services.
                    AsyncImage(
                        model = image.url,
                        contentDescription = null,
                        modifier = Modifier
                            .size(90.dp, 140.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop
                    )
                    // Removing from the shared list recomposes both this strip and the size check
                    // that decides whether the add tile is shown.
                    IconButton(
                        onClick = {
                            previewImages.remove(image)
                        },
                        modifier = Modifier.align(Alignment.TopEnd)
                    ) { Icon(Icons.Filled.Delete, contentDescription = "删除") }
                }
            }
            // At most five preview images; hide the add button once the limit is reached
            if (previewImages.size < 5) {
                // The tile is always last; with 4 images it appears, at 5 it goes, and one delete
                // brings it back.
                item {
                    // A new PreviewAddItem is built on each composition of this item and invoked
                    // with the current LazyItemScope as its receiver.
                    PreviewAddItem(previewPicker).invoke(this)
                }
            }
        }
    }
}
