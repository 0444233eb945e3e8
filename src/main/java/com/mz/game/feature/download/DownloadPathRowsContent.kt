/*
 * Draws the rows of a lazy download-path list. The class holds the whole row list and a
 * path-selection callback, and the list calls it with each item index to draw that row. Section
 * rows become small, bold, primary-colored labels. Option rows are handed to
 * DownloadCompactOptionRow, and a click reports the option's pathId through onSelectPath.
 */
package com.mz.game.feature.download

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Renders a single row of the path list: either a section header or a selectable path option.
internal class DownloadPathRowsContent(
    private val rows: List<DownloadDialogRow>,
    private val onSelectPath: (String) -> Unit
) {
    /**
     * The index must lie in 0 until rows.size, because rows[index] throws otherwise, so the lazy
     * list's item count has to equal rows.size.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                        // Keying remember on onSelectPath and row keeps the same click lambda
                        // across recompositions until one of them changes, so each option row does
                        // not receive a new onClick every time.
                        when (val row = rows[index]) {
                            is DownloadDialogRow.Section -> Text(
                                text = row.title,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 4.dp)
                            )

                            is DownloadDialogRow.Option -> DownloadCompactOptionRow(
                                option = row.option,
                                onClick = remember(onSelectPath, row) { { onSelectPath(row.option.pathId) } }
                            )
                        }
    }
}
