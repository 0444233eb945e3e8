/*
 * Sends each comic data request either through the member proxy client or straight to the upstream
 * client, reading the routing flag on every call, and returns the outcome as a Result. Node
 * candidate lookup and both latency probes ignore the flag and always use their fixed client. The
 * fetch methods share runCatchingNetwork, which turns failures into SoftwareException messages
 * while letting cancellation through.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.comic.ComicApiRouting
import com.mz.game.data.remote.comic.ComicDirectClient
import com.mz.game.data.remote.comic.ComicNodeCandidate
import com.mz.game.data.remote.comic.ComicProxyClient
import com.mz.game.data.remote.dto.ComicCategoryDto
import com.mz.game.data.remote.dto.ComicReadDto
import com.mz.game.data.remote.dto.ComicWorkDetailDto
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * 根据 [ComicApiRouting.memberProxyEnabled] 选择走会员代理（[ComicProxyClient]）
 * 或由本机直连上游（[ComicDirectClient]）拉取漫画数据。
 */
class ComicRepository {
    /**
     * A getter rather than a stored value, so a change to the routing flag applies to the next
     * call without rebuilding the repository.
     */
    private val useMemberProxy get() = ComicApiRouting.memberProxyEnabled

    suspend fun fetchNodeCandidates(forceRefresh: Boolean = false): Result<List<ComicNodeCandidate>> =
        runCatchingNetwork {
            ComicDirectClient.fetchNodeCandidates(forceRefresh)
        }

    /**
     * Not wrapped in runCatchingNetwork, so any exception from the probe reaches the caller
     * unchanged.
     */
    suspend fun probeNodeLatency(host: String): Long =
        ComicDirectClient.probeNodeLatency(host)

    suspend fun probeMemberProxyLatency(): Long = ComicProxyClient.probeLatency()

    suspend fun fetchCategories(): Result<List<ComicCategoryDto>> =
        runCatchingNetwork {
            if (useMemberProxy) ComicProxyClient.fetchCategories()
            else ComicDirectClient.fetchCategories()
        }

    suspend fun fetchWorks(
        page: Int,
        sort: String,
        keyword: String? = null,
        category: String? = null,
    ): Result<ComicWorksPage> =
        runCatchingNetwork {
            if (useMemberProxy) {
                ComicProxyClient.fetchWorks(page, sort, keyword, category)
            } else {
                ComicDirectClient.fetchWorks(page, sort, keyword, category)
            }
        }

    suspend fun fetchWorkDetail(workId: Long): Result<ComicWorkDetailDto> =
        runCatchingNetwork {
            if (useMemberProxy) ComicProxyClient.fetchWorkDetail(workId)
            else ComicDirectClient.fetchWorkDetail(workId)
        }

    suspend fun fetchChapterRead(chapterId: Long): Result<ComicReadDto> =
        runCatchingNetwork {
            if (useMemberProxy) ComicProxyClient.fetchChapterRead(chapterId)
            else ComicDirectClient.fetchChapterRead(chapterId)
        }

    /**
     * 取消照常抛出；IO 异常统一提示网络失败；其他异常在会员代理下取代理解析出的错误信息，
     * 否则取异常自身信息。
     */
    private inline fun <T> runCatchingNetwork(block: () -> T): Result<T> =
        try {
            // The function is inline, so the block can call suspend functions of the enclosing
            // suspend method.
            Result.success(block())
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a failed request.
            throw e
        } catch (e: IOException) {
            // Caught before the general Exception branch, so IO errors always get this fixed
            // message.
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            // The flag is read again at failure time; if it changed during the request, the
            // message source follows the new value.
            val message = if (ComicApiRouting.memberProxyEnabled) {
                ComicProxyClient.unwrapHttpError(e)
            } else {
                e.message ?: "操作失败"
            }
            Result.failure(SoftwareException(message))
        }

    companion object {
        const val PAGE_SIZE = 40
    }
}
