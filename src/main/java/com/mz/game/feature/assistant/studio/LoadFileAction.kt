/*
 * Click handler that selects file as current and replaces content with the file's text, which is
 * read again on every click.
 */
package com.mz.game.feature.assistant.studio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import java.io.File

internal class LoadFileAction(
    private val file: File,
    private val scope: LazyItemScope,
    private val current: MutableState<File>,
    private val content: MutableState<String>,
) : () -> Unit {
    /**
     * current is set before the read, so a failed read still selects the file.
     */
    override fun invoke() {
        with(scope) { current.value = file }
        // Unreadable files open as empty text.
        content.value = runCatching { file.readText() }.getOrDefault("")
    }
}
