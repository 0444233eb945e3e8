/*
 * Binds an open callback to one directory and info pair, yielding a no-argument action that passes
 * that pair along.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.feature.comic.ComicLocalInfo
import java.io.File

internal class JmDownloadOpenAction(
    private val onOpen: (Pair<File, ComicLocalInfo>) -> Unit,
    private val pair: Pair<File, ComicLocalInfo>,
) : () -> Unit {
    override fun invoke() {
        onOpen(pair)
    }
}
