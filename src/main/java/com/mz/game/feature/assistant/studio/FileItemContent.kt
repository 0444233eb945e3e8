/*
 * Renders one row of a lazy file list as a text button labelled with the file's path relative to
 * root. Clicking it loads that file into the shared current and content states.
 */
package com.mz.game.feature.assistant.studio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

internal class FileItemContent(
    private val items: List<File>,
    private val current: MutableState<File>,
    private val content: MutableState<String>,
    private val root: File,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // index must lie within items, or the lookup throws.
        val file = items[index]
        TextButton(
            onClick = remember(file, this) { LoadFileAction(file, this, current, content) },
        ) {
            RelativePathLabel(file, root)
        }
    }
}
