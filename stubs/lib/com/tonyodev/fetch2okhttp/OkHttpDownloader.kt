// Stand-in for Fetch2's OkHttp downloader (com.tonyodev.fetch2okhttp.OkHttpDownloader), which is not
// served here: it hands each request on to the given OkHttpClient, with a Range header to resume.
package com.tonyodev.fetch2okhttp

import com.tonyodev.fetch2core.Downloader
import okhttp3.OkHttpClient

open class OkHttpDownloader(
    private val client: OkHttpClient = OkHttpClient(),
    override val fileDownloaderType: Downloader.FileDownloaderType = Downloader.FileDownloaderType.SEQUENTIAL,
) : Downloader {

    override fun execute(request: Downloader.ServerRequest, rangeStart: Long): Downloader.Response {
        val builder = okhttp3.Request.Builder().url(request.url)
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        if (rangeStart > 0) builder.header("Range", "bytes=$rangeStart-")
        val response = client.newCall(builder.build()).execute()
        val body = response.body
        return Downloader.Response(
            code = response.code,
            contentLength = body?.contentLength() ?: -1L,
            byteStream = if (response.isSuccessful) body?.byteStream() else null,
            acceptsRanges = response.code == 206 || response.header("Accept-Ranges") == "bytes",
            onClose = { response.close() },
        )
    }

    /** One slice unless a subclass says otherwise (the stand-in runs every download as one stream). */
    override fun getFileSlicingCount(request: Downloader.ServerRequest, contentLength: Long): Int? = null
}
