package com.mz.game.feature.upload

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class PreviewAddItem(
    private val previewPicker: ManagedActivityResultLauncher<String, List<Uri>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // One shape is used for both the clip and the border, so the outline follows the same
        // rounded corners as the clipped content.
        val roundedCornerShape = RoundedCornerShape(12.dp)
        // A fixed 90 by 140 dp tile. The clip comes before clickable, so the press ripple stays
        // inside the rounded corners.
        Box(
            modifier = Modifier
                .size(90.dp, 140.dp)
                .clip(roundedCornerShape)
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outline,
                    shape = roundedCornerShape,
                )
                .clickable { previewPicker.launch("image/*") },
            contentAlignment = Alignment.Center,
        ) {
            // The content description gives accessibility services a label for the add action.
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "添加预览图",
            )
        }
    }
}
