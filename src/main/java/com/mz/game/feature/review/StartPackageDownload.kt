/*
 * Starts a review download of one package and reports the outcome with a toast. The repository
 * prepares the download, AppDownloadManager enqueues the prepared task, and downloadLoading stays
 * true throughout.
 */
package com.mz.game.feature.review

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.mz.game.data.remote.dto.ReviewSoftwareItemDto
import com.mz.game.data.repository.ReviewRepository
import com.mz.game.download.AppDownloadManager
import com.mz.game.download.downloadUserMessage
import com.mz.game.utils.showErrorToast

suspend fun startPackageDownload(
    item: ReviewSoftwareItemDto,
    reviewRepository: ReviewRepository,
    context: Context,
    downloadLoading: MutableState<Boolean>
) {
    downloadLoading.value = true
    try {
        // mapCatching turns an enqueue failure thrown by getOrThrow into a failure of this chain,
        // so both steps share one onFailure.
        reviewRepository
            .prepareSoftwareDownload(item.id)
            .mapCatching { task ->
                AppDownloadManager.enqueuePrepared(
                    softwareId = item.id,
                    softwareTitle = item.title.orEmpty().ifBlank { task.fileName.orEmpty() },
                    iconUrl = item.iconUrl,
                    prepare = task
                ).getOrThrow()
            }.onSuccess {
                Toast.makeText(context, "审核下载已开始", Toast.LENGTH_SHORT).show()
            }.onFailure { showErrorToast(context, IllegalStateException(it.downloadUserMessage()), null) }
    } finally {
        // Clearing the flag in finally also covers a thrown exception or cancellation.
        downloadLoading.value = false
    }
}
