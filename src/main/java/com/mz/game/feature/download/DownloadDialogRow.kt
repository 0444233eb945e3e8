/*
 * Each row is either a wrapped DownloadPathOption or a titled section.
 */
package com.mz.game.feature.download

internal sealed interface DownloadDialogRow {
    data class Option(
        val option: DownloadPathOption,
    ) : DownloadDialogRow

    data class Section(
        val title: String,
    ) : DownloadDialogRow
}
