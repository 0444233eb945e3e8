// Stand-in for the request, record, status, error and listener types of the Fetch2 download library
// (com.tonyodev.fetch2), which is not served here. Only the members the app's FetchDownloadEngine uses.
package com.tonyodev.fetch2

import android.content.Context
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.Extras

enum class Status { QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, DELETED, ADDED }

enum class Error {
    NONE, UNKNOWN, UNKNOWN_IO_ERROR, HTTP_NOT_FOUND, REQUEST_NOT_SUCCESSFUL, EMPTY_RESPONSE_FROM_SERVER,
    NO_STORAGE_SPACE, WRITE_PERMISSION_DENIED, FILE_NOT_CREATED, CONNECTION_TIMED_OUT, NO_NETWORK_CONNECTION,
    UNKNOWN_HOST, DOWNLOAD_NOT_FOUND,
}

/** What enqueue does when a download with the same id exists. */
enum class EnqueueAction { REPLACE_EXISTING }

/** A download request: [url] saved to [file]; its id is derived from both, as in Fetch2. */
class Request(val url: String, val file: String) {
    val id: Int = url.hashCode() * 31 + file.hashCode()
    var tag: String? = null
    var identifier: Long = 0L
    var enqueueAction: EnqueueAction = EnqueueAction.REPLACE_EXISTING
    var autoRetryMaxAttempts: Int = 0
    var extras: Extras = Extras(emptyMap())
    val headers: MutableMap<String, String> = linkedMapOf()

    fun addHeader(key: String, value: String) {
        headers[key] = value
    }
}

/** The stored record of one download. */
class Download internal constructor(val request: Request) {
    val id: Int get() = request.id
    val url: String get() = request.url
    val file: String get() = request.file
    val tag: String? get() = request.tag
    val created: Long = System.currentTimeMillis()

    @Volatile var downloaded: Long = 0L
        internal set
    @Volatile var total: Long = -1L
        internal set
    @Volatile var status: Status = Status.ADDED
        internal set
    @Volatile var error: Error = Error.NONE
        internal set
}

interface FetchListener {
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onCompleted(download: Download)
    fun onPaused(download: Download)
    fun onCancelled(download: Download)
    fun onDeleted(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
}

abstract class AbstractFetchListener : FetchListener {
    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {}
    override fun onCompleted(download: Download) {}
    override fun onPaused(download: Download) {}
    override fun onCancelled(download: Download) {}
    override fun onDeleted(download: Download) {}
    override fun onError(download: Download, error: Error, throwable: Throwable?) {}
}

class FetchConfiguration private constructor(
    val namespace: String,
    val httpDownloader: Downloader,
    val concurrentLimit: Int,
    val progressReportingIntervalMillis: Long,
    val autoRetryMaxAttempts: Int,
    val preAllocateFileOnCreation: Boolean,
) {
    class Builder(context: Context) {
        private var namespace = "LibGlobalFetchLib"
        private var downloader: Downloader? = null
        private var concurrentLimit = 1
        private var interval = 2_000L
        private var autoRetry = 0
        private var preAllocate = true

        fun setNamespace(namespace: String) = apply { this.namespace = namespace }
        fun setHttpDownloader(downloader: Downloader) = apply { this.downloader = downloader }
        fun setDownloadConcurrentLimit(limit: Int) = apply { concurrentLimit = limit.coerceAtLeast(1) }
        fun setProgressReportingInterval(millis: Long) = apply { interval = millis }
        /** No network monitor here: failed transfers are retried by attempt count only. */
        fun enableRetryOnNetworkGain(enabled: Boolean) = this
        fun setAutoRetryMaxAttempts(attempts: Int) = apply { autoRetry = attempts }
        fun preAllocateFileOnCreation(enabled: Boolean) = apply { preAllocate = enabled }

        fun build() = FetchConfiguration(
            namespace, downloader ?: com.tonyodev.fetch2okhttp.OkHttpDownloader(), concurrentLimit,
            interval, autoRetry, preAllocate,
        )
    }
}
