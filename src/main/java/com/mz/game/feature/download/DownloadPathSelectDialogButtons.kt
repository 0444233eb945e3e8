/*
 * Keeps the fixed icon and label contents for the download path selection dialog's buttons as
 * shared composable lambdas, each created once with the object.
 */
package com.mz.game.feature.download

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object DownloadPathSelectDialogButtons {
    /**
     * This is the only content here with a contentDescription, since it shows an icon without any
     * visible text.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "\u5173\u95ed")
    }
    /**
     * The icon is shrunk to 16dp, and a start padding on the label replaces a spacer.
     */
    internal val copyLinkContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Link, contentDescription = null, modifier = Modifier.size(16.dp))
        Text("\u590d\u5236\u94fe\u63a5", modifier = Modifier.padding(start = 4.dp))
    }
    /**
     * Text only, with no icon.
     */
    internal val cancelContent: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }
}
