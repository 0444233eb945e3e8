package com.mz.game.download

/**
 * 下载镜像：prepare 返回的一条备用线路。
 *
 * Built by DownloadMirrorCodec from DownloadMirrorDto: id falls back to the url, and maxThreads is
 * already clamped to 1..32.
 */
data class DownloadMirror(
    val id: String,
    val url: String,
    val maxThreads: Int,
)
