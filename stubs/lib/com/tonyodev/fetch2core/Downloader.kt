// Stand-in for the core types of the Fetch2 download library (com.tonyodev.fetch2core: Downloader,
// Extras), which is not served here. Only the members the app's FetchDownloadEngine uses, plus the
// one call the stand-in Fetch makes on its downloader (execute).
package com.tonyodev.fetch2core

import java.io.Closeable
import java.io.InputStream

/** Key/value extras carried by a request. */
class Extras(private val data: Map<String, String>) {
    fun getInt(key: String, defaultValue: Int): Int = data[key]?.toIntOrNull() ?: defaultValue
}

/** The HTTP side of Fetch: opens one (optionally ranged) response for a request. */
interface Downloader {
    enum class FileDownloaderType { SEQUENTIAL, PARALLEL }

    /** What the downloader is asked to fetch. */
    class ServerRequest(
        val id: Int,
        val url: String,
        val headers: Map<String, String>,
        val file: String,
        val tag: String?,
        val identifier: Long,
        val extras: Extras,
    )

    /** An open response; [byteStream] is null when the server refused the request. */
    class Response(
        val code: Int,
        val contentLength: Long,
        val byteStream: InputStream?,
        val acceptsRanges: Boolean,
        private val onClose: () -> Unit,
    ) : Closeable {
        override fun close() = onClose()
    }

    val fileDownloaderType: FileDownloaderType

    /** Opens [request] from byte [rangeStart] (0 = whole file). */
    fun execute(request: ServerRequest, rangeStart: Long): Response

    /** How many slices a parallel download is cut into; null = one. */
    fun getFileSlicingCount(request: ServerRequest, contentLength: Long): Int?
}
