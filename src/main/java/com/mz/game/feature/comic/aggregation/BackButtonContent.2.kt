/*
 * Draws the reader's back arrow and saves the current reading progress on a tap before leaving.
 * invoke builds a remembered click lambda that calls persistAndGoBack. That method passes the
 * scroll state, chapter, book identifiers and the reader's title, paragraph, viewport-height and
 * page-count state holders to persistProgress. Only after that call returns does it call
 * onBackClick, so saving comes before the navigation callback.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.mz.game.data.remote.copymanga.CopyMangaChapter

/**
 * Holds every input the save needs as constructor fields, so the composable invoke takes no
 * parameters and the click lambda can capture them directly.
 */
internal class BackButtonContent(
    private val scrollState: androidx.compose.foundation.ScrollState,
    private val chapter: CopyMangaChapter,
    private val progressReadyState: MutableState<Boolean>,
    private val totalPagesState: State<Int>,
    private val pathWord: String,
    private val bookTitle: String,
    private val onBackClick: () -> kotlin.Unit,
    private val textColor: Color,
    private val chapterTitleState: MutableState<String>,
    private val paragraphsState: MutableState<List<String>>,
    private val viewportHeightPxState: MutableIntState
) {
    @Composable
    operator fun invoke() {
        // While none of the listed keys (scroll state, chapter, progress flag, page count holder,
        // path word, title, callback) changes, recomposition reuses the same lambda. The title,
        // paragraph and viewport holders are not keys, so a new holder object for them alone would
        // not produce a new lambda.
        val onBackClickState =
            remember<() -> Unit>(scrollState, chapter, progressReadyState, totalPagesState, pathWord, bookTitle, onBackClick) {
                {
                    persistAndGoBack(
                        onBackClick = onBackClick,
                        scrollState = scrollState,
                        chapter = chapter,
                        pathWord = pathWord,
                        bookTitle = bookTitle,
                        chapterTitleState = chapterTitleState,
                        progressReadyState = progressReadyState,
                        paragraphsState = paragraphsState,
                        viewportHeightPxState = viewportHeightPxState,
                        totalPagesState = totalPagesState
                    )
                }
            }
        // Has a fixed 40 dp height. The contentColor from iconButtonColors tints the arrow with
        // the reader's text colour, and the content description gives screen readers a label.
        IconButton(
            onClick = onBackClickState,
            modifier = Modifier.height(40.dp),
            colors = IconButtonDefaults.iconButtonColors(contentColor = textColor),
            content = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
        )
    }

    // Saves the reading position before leaving the reader.
    private fun persistAndGoBack(
        onBackClick: () -> kotlin.Unit,
        scrollState: androidx.compose.foundation.ScrollState,
        chapter: CopyMangaChapter,
        pathWord: String,
        bookTitle: String,
        chapterTitleState: MutableState<String>,
        progressReadyState: MutableState<Boolean>,
        paragraphsState: MutableState<List<String>>,
        viewportHeightPxState: MutableIntState,
        totalPagesState: State<Int>
    ) {
        // This call runs to completion before onBackClick, so if persistProgress throws, the
        // navigation callback is never reached.
        persistProgress(
            scrollState = scrollState,
            chapter = chapter,
            pathWord = pathWord,
            bookTitle = bookTitle,
            chapterTitleState = chapterTitleState,
            progressReadyState = progressReadyState,
            paragraphsState = paragraphsState,
            viewportHeightPxState = viewportHeightPxState,
            totalPagesState = totalPagesState
        )
        onBackClick()
    }
}
