/*
 * Shows the file's path relative to root in monospace, limited to one line; toRelativeString
 * throws when the two paths have different roots.
 */
package com.mz.game.feature.assistant.studio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import java.io.File

@Composable
internal fun RowScope.RelativePathLabel(file: File, root: File) {
    Text(
        file.toRelativeString(root),
        fontFamily = FontFamily.Monospace,
        maxLines = 1,
    )
}
