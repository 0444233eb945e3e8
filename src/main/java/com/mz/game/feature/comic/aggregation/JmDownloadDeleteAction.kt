/*
 * Binds a delete callback to one directory and info pair, giving a no-argument action that passes
 * that pair when invoked.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.feature.comic.ComicLocalInfo
import java.io.File

internal class JmDownloadDeleteAction(
    private val onDelete: (Pair<File, ComicLocalInfo>) -> Unit,
    private val pair: Pair<File, ComicLocalInfo>,
) : () -> Unit {
    override fun invoke() {
        onDelete(pair)
    }
}
