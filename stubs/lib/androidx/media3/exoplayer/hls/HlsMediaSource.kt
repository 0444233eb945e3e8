// Stand-in for media3's HLS module (androidx.media3:media3-exoplayer-hls), which is not served here.
// media3's DefaultMediaSourceFactory loads `HlsMediaSource.Factory` by name for `.m3u8` addresses (the anime
// player's signed HLS addresses); only what it calls is here. The source reads the playlist (a master
// playlist's first variant), then plays its segments in order as progressive media (MPEG-TS / MP4 through
// media3's own extractors). No live playlists, no encryption keys, no adaptive switching.
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.UriUtil
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.CompositeMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException

class HlsMediaSource private constructor(
    private val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
) : CompositeMediaSource<Int>() {

    /** Built by DefaultMediaSourceFactory with its data source factory. */
    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory = this
        override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory = this
        override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_HLS)
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = HlsMediaSource(mediaItem, dataSourceFactory)
    }

    private var segments: MediaSource? = null
    private var playlistError: IOException? = null

    override fun getMediaItem(): MediaItem = mediaItem

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        super.prepareSourceInternal(mediaTransferListener)
        try {
            val uri = mediaItem.localConfiguration?.uri ?: throw IOException("no playlist address")
            val builder = ConcatenatingMediaSource2.Builder().setMediaItem(mediaItem)
            val progressive = ProgressiveMediaSource.Factory(dataSourceFactory)
            mediaPlaylist(uri).forEach { (segment, durationMs) ->
                builder.add(progressive.createMediaSource(MediaItem.fromUri(segment)), durationMs)
            }
            segments = builder.build().also { prepareChildSource(0, it) }
        } catch (e: IOException) {
            playlistError = e
        }
    }

    /** The segments of the media playlist at [uri] with their durations; a master playlist's first variant. */
    private fun mediaPlaylist(uri: Uri, depth: Int = 0): List<Pair<Uri, Long>> {
        val lines = read(uri).lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.firstOrNull() != "#EXTM3U") throw IOException("not an HLS playlist: $uri")
        val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
        if (variant >= 0) {
            val next = lines.drop(variant + 1).firstOrNull { !it.startsWith("#") } ?: throw IOException("no variant in $uri")
            if (depth > 0) throw IOException("nested master playlist: $uri")
            return mediaPlaylist(UriUtil.resolveToUri(uri.toString(), next), depth + 1)
        }
        val result = mutableListOf<Pair<Uri, Long>>()
        var durationMs = C.TIME_UNSET
        for (line in lines) {
            when {
                line.startsWith("#EXTINF:") ->
                    durationMs = line.removePrefix("#EXTINF:").substringBefore(',').toDoubleOrNull()
                        ?.let { (it * 1000).toLong() } ?: C.TIME_UNSET
                line.startsWith("#") -> Unit
                else -> {
                    result += UriUtil.resolveToUri(uri.toString(), line) to durationMs
                    durationMs = C.TIME_UNSET
                }
            }
        }
        if (result.isEmpty()) throw IOException("no segments in $uri")
        return result
    }

    private fun read(uri: Uri): String {
        val source = dataSourceFactory.createDataSource()
        try {
            source.open(DataSpec(uri))
            return String(DataSourceUtil.readToEnd(source), Charsets.UTF_8)
        } finally {
            source.close()
        }
    }

    override fun maybeThrowSourceInfoRefreshError() {
        playlistError?.let { throw it }
        super.maybeThrowSourceInfoRefreshError()
    }

    override fun onChildSourceInfoRefreshed(childSourceId: Int, mediaSource: MediaSource, newTimeline: Timeline) {
        refreshSourceInfo(newTimeline)
    }

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        checkNotNull(segments).createPeriod(id, allocator, startPositionUs)

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        checkNotNull(segments).releasePeriod(mediaPeriod)
    }

    override fun releaseSourceInternal() {
        super.releaseSourceInternal()
        segments = null
        playlistError = null
    }
}
