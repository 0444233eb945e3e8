/*
 * Wraps calls to DongmanApiClient and DongmanPlayResolve in runCatching so callers get a Result.
 * The usual path is list or search, then detail, then play for a video's sources, then resolvePlay
 * or resolvePlayAll to turn a chosen source into play addresses. Danmaku and comments reuse the
 * video id, source and part from that path. The class keeps no state, and only the two resolve
 * methods switch to Dispatchers.IO; the rest run on the caller's dispatcher.
 */
package com.mz.game.data.repository

import android.content.Context
import com.mz.game.data.remote.dongman.DongmanApiClient
import com.mz.game.data.remote.dongman.DongmanChannel
import com.mz.game.data.remote.dongman.DongmanCommentPage
import com.mz.game.data.remote.dongman.DongmanDanmakuPage
import com.mz.game.data.remote.dongman.DongmanPlayResolve
import com.mz.game.data.remote.dongman.DongmanPlaySource
import com.mz.game.data.remote.dongman.DongmanVideoDetail
import com.mz.game.data.remote.dongman.DongmanVideoPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 动漫仓库：频道、视频、播放源、弹幕与评论。
 *
 * 挂起方法失败时返回 Result.failure。播放源地址可再经 resolvePlay / resolvePlayAll 解析。
 */
class DongmanRepository {

    /**
     * Returns DongmanApiClient.defaultChannels directly, with no Context, no suspension and no
     * Result wrapper, unlike fetchChannels.
     */
    fun channels(): List<DongmanChannel> = DongmanApiClient.defaultChannels

    suspend fun fetchChannels(context: Context): Result<List<DongmanChannel>> = runCatching {
        DongmanApiClient.fetchTopLevelChannels(context)
    }

    suspend fun search(context: Context, key: String, page: Int, limit: Int = 20): Result<DongmanVideoPage> =
        runCatching { DongmanApiClient.search(context, key, page, limit) }

    suspend fun list(
        context: Context,
        channel: Int,
        page: Int,
        limit: Int = 20,
        sort: String = "weight",
    ): Result<DongmanVideoPage> = runCatching {
        DongmanApiClient.list(context, channel, page, limit, sort)
    }

    suspend fun detail(context: Context, id: Long): Result<DongmanVideoDetail> = runCatching {
        DongmanApiClient.detail(context, id)
    }

    /**
     * adBodyJson defaults to an empty JSON object and is forwarded unchanged.
     */
    suspend fun play(context: Context, id: Long, source: String, part: String, adBodyJson: String = "{}"): Result<List<DongmanPlaySource>> =
        runCatching { DongmanApiClient.play(context, id, source, part, adBodyJson) }

    /** 选定某个源后的二次解析（IO 线程） */
    suspend fun resolvePlay(sourceUrl: String): Result<List<DongmanPlayResolve.PlayAddr>> =
        withContext(Dispatchers.IO) {
            // Resolves from the URL string alone, whereas resolvePlayAll hands the whole
            // DongmanPlaySource to resolve.
            runCatching { DongmanPlayResolve.resolve(sourceUrl) }
        }

    /**
     * 逐源 resolve 并聚合结果（IO 线程）。跳过空地址的源；
     * 单源失败不中断其他源；没有任何结果且有失败时才返回 failure。
     */
    suspend fun resolvePlayAll(sources: List<DongmanPlaySource>): Result<List<DongmanPlayResolve.PlayAddr>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val all = ArrayList<DongmanPlayResolve.PlayAddr>()
                var lastErr: Throwable? = null
                for (s in sources) {
                    // Blank URLs add neither addresses nor errors, so an empty list or one with
                    // only blank URLs yields a success with an empty list.
                    if (s.url.isBlank()) continue
                    try {
                        all += DongmanPlayResolve.resolve(s)
                    } catch (e: Throwable) {
                        // Only the most recent error is kept; earlier ones are overwritten.
                        lastErr = e // 单源失败跳过，不中断其他源
                    }
                }
                // Example: with three sources where two throw and one gives two addresses, the
                // result is a success with those two. If all three throw, the last error is
                // rethrown and runCatching turns it into a failure.
                if (all.isEmpty() && lastErr != null) throw lastErr
                all
            }
        }

    // 弹幕
    suspend fun fetchDanmaku(
        context: Context,
        vid: Long,
        source: String,
        part: String,
        startTimePointMs: Long,
        endTimePointMs: Long,
    ): Result<DongmanDanmakuPage> = runCatching {
        DongmanApiClient.fetchDanmaku(context, vid, source, part, startTimePointMs, endTimePointMs)
    }

    /**
     * The default colorArgb is 0xFFFFFFFF, opaque white, which toInt() stores as -1.
     */
    suspend fun sendDanmaku(
        context: Context,
        vid: Long,
        source: String,
        part: String,
        text: String,
        timePointMs: Long,
        colorArgb: Int = 0xFFFFFFFF.toInt(),
    ): Result<Unit> = runCatching {
        DongmanApiClient.sendDanmaku(context, vid, source, part, text, timePointMs, colorArgb)
    }

    // 评论
    suspend fun fetchComments(context: Context, vid: Long, page: Int = 1, limit: Int = 20): Result<DongmanCommentPage> =
        runCatching { DongmanApiClient.fetchComments(context, vid, page, limit) }

    /**
     * lastId is nullable, defaults to null and is forwarded as given.
     */
    suspend fun createComment(context: Context, vid: Long, text: String, lastId: Long? = null): Result<Unit> =
        runCatching { DongmanApiClient.createComment(context, vid, text, lastId) }

    /**
     * like defaults to true, and false is passed through unchanged.
     */
    suspend fun likeComment(context: Context, vid: Long, commentId: Long, like: Boolean = true): Result<Unit> =
        runCatching { DongmanApiClient.likeComment(context, vid, commentId, like) }
}
