/*
 * Turns hardware volume key presses into page turns for the reader, as a KeyEvent-to-Boolean
 * callback whose result tells the caller whether the event was consumed. On each press it checks
 * the current reader settings. It then hands the scroll, viewport height, page count, chapter and
 * progress state to pageBackward or pageForward, which do the scrolling and progress work. The
 * handler keeps no state of its own between events.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.mz.game.data.local.CopyNovelReaderSettings
import com.mz.game.data.remote.copymanga.CopyMangaChapter

// Volume down pages forward, volume up pages backward; only while enabled in the reader settings.
internal class VolumeKeyHandler(
    private val settingsState: androidx.compose.runtime.MutableState<CopyNovelReaderSettings>,
    private val nextChapter: CopyMangaChapter,
    private val onNextChapter: (CopyMangaChapter) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val currentPageState: State<Int>,
    private val totalPagesState: State<Int>,
    private val scrollState: androidx.compose.foundation.ScrollState,
    private val chapter: CopyMangaChapter,
    private val pathWord: String,
    private val bookTitle: String,
    private val chapterTitleState: MutableState<String>,
    private val progressReadyState: MutableState<Boolean>,
    private val paragraphsState: MutableState<List<String>>,
    private val viewportHeightPxState: MutableIntState
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        val settings = settingsState.value
        // Reading settingsState.value on every event lets a change to volumeKeyPaging apply at the
        // next press without building a new handler. Returning false leaves the key to other
        // handlers, such as normal volume control.
        if (!settings.volumeKeyPaging) return false
        // Only KeyDown is handled and the matching KeyUp returns false, so a single press and
        // release pages once rather than twice.
        if (event.type != KeyEventType.KeyDown) return false
        // While paging is enabled, both volume keys return true whether or not a page actually
        // turned, so neither key press is passed on to other handlers.
        return when (event.key) {
            Key.VolumeUp -> {
                // Backward paging receives the settings and viewport height but no next-chapter
                // data.
                pageBackward(
                    scope = scope,
                    scrollState = scrollState,
                    viewportHeightPxState = viewportHeightPxState,
                    settingsState = settingsState,
                    chapter = chapter,
                    pathWord = pathWord,
                    bookTitle = bookTitle,
                    chapterTitleState = chapterTitleState,
                    progressReadyState = progressReadyState,
                    paragraphsState = paragraphsState,
                    totalPagesState = totalPagesState
                )
                true
            }

            Key.VolumeDown -> {
                // Only the forward path is given nextChapter, onNextChapter and currentPageState
                // alongside the page count.
                pageForward(
                    nextChapter = nextChapter,
                    onNextChapter = onNextChapter,
                    scope = scope,
                    currentPageState = currentPageState,
                    totalPagesState = totalPagesState,
                    scrollState = scrollState,
                    chapter = chapter,
                    pathWord = pathWord,
                    bookTitle = bookTitle,
                    chapterTitleState = chapterTitleState,
                    progressReadyState = progressReadyState,
                    paragraphsState = paragraphsState,
                    viewportHeightPxState = viewportHeightPxState,
                    settingsState = settingsState
                )
                true
            }

            else -> false
        }
    }
}
