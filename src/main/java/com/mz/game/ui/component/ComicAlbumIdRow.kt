/*
 * Shows a comic album id as a one-line label with a copy button that puts the formatted id on the
 * clipboard and confirms with a toast. The composable gets both the label and the copied text from
 * ComicAlbumIdFormat, and it renders nothing when no label is produced. copyComicAlbumId handles
 * the click and ignores blank text. The compact flag shrinks the text style, the button and the
 * icon together.
 */
package com.mz.game.ui.component

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mz.game.feature.comic.ComicAlbumIdFormat

@Composable
fun ComicAlbumIdRow(
    id: Long,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // A null label ends composition here, so no row or button is emitted for that id.
    val label = ComicAlbumIdFormat.displayLabel(id) ?: return
    // A null format result becomes an empty string, which copyComicAlbumId then treats as nothing
    // to copy.
    val albumIdText = ComicAlbumIdFormat.format(id).orEmpty()
    // The context is read during composition because the click lambda runs later, outside
    // composition.
    val context = LocalContext.current

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = if (compact) {
                MaterialTheme.typography.labelSmall
            } else {
                MaterialTheme.typography.bodySmall
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        IconButton(
            onClick = { copyComicAlbumId(context, albumIdText) },
            modifier = Modifier.size(if (compact) 26.dp else 34.dp),
        ) {
            Icon(
                imageVector = Icons.Outlined.ContentCopy,
                contentDescription = "复制 ID",
                modifier = Modifier.size(if (compact) 14.dp else 16.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

private fun copyComicAlbumId(context: Context, albumId: String) {
    // Blank text leaves the clipboard unchanged and shows no toast.
    if (albumId.isBlank()) return
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces the current primary clip; the first argument is only the clip's label, and the id
    // is the copied text.
    clipboard.setPrimaryClip(ClipData.newPlainText("comic_album_id", albumId))
    Toast.makeText(context, "已复制 $albumId", Toast.LENGTH_SHORT).show()
}
