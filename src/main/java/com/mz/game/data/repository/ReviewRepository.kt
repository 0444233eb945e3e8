/*
 * Wraps the admin review API for three kinds of pending content (app submissions, hot posts and
 * comments) and returns every outcome as a Result. Each public suspend method makes one API call
 * and throws IllegalStateException when the response is unsuccessful or lacks its payload.
 * Otherwise it maps the body to a list page, a DTO or a message string. runCatchingNetwork turns
 * those throws into failures and converts HttpException into a readable message through
 * parseHttpError and the injected Gson. It rethrows cancellation unchanged. The three list
 * fetchers share identical paging fallbacks.
 */
package com.mz.game.data.repository

import com.google.gson.Gson
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.AdminReviewApiService
import com.mz.game.data.remote.dto.ApiErrorResponse
import com.mz.game.data.remote.dto.ReviewCommentItemDto
import com.mz.game.data.remote.dto.ReviewHotPostItemDto
import com.mz.game.data.remote.dto.ReviewSoftwareItemDto
import com.mz.game.data.remote.dto.ReviewSoftwareUpdateRequest
import com.mz.game.data.remote.dto.ReviewStatusUpdateRequest
import com.mz.game.data.remote.dto.SoftwareDownloadPrepareResponse

import java.util.concurrent.CancellationException

import retrofit2.HttpException

/**
 * 审核模块仓库：只负责与管理员后台审核接口通信。
 */
class ReviewRepository(
    private val api: AdminReviewApiService = RetrofitClient.adminReviewApi,
    private val gson: Gson = RetrofitClient.gson
) {

    companion object {
        /**
         * Default limit for all three pending-list fetchers when the caller passes none.
         */
        const val PAGE_SIZE: Int = 20
    }

    // ─── 应用审核 ──────────────────────────────────────────────────────────

    /** 拉取待审核应用列表（分页）。 */
    suspend fun fetchPendingSoftware(page: Int, limit: Int = PAGE_SIZE): Result<ReviewListPage<ReviewSoftwareItemDto>> =
        runCatchingNetwork {
            val resp = api.listSoftwareSubmissions(status = "pending", page = page, limit = limit)
            if (!resp.success) throw IllegalStateException(resp.error ?: "获取待审应用失败")
            val list = resp.items.orEmpty()
            // When the server omits total, only the size of the current page is known, so total
            // equals that count.
            val total = resp.total ?: list.size
            // Fallback paging check: page 2 with limit 20 and total 45 gives 40 < 45, so more
            // remain; page 3 gives 60 < 45, so there are no more.
            val hasMore = resp.hasMore ?: (page * limit < total)
            ReviewListPage(items = list, total = total, hasMore = hasMore)
        }

    suspend fun fetchSoftwareDetail(id: String): Result<ReviewSoftwareItemDto> =
        runCatchingNetwork {
            val resp = api.getSoftwareSubmission(id)
            // Success alone is not enough; a null item also fails, which lets item be returned as
            // non-null below.
            if (!resp.success || resp.item == null) {
                throw IllegalStateException(resp.error ?: "获取应用详情失败")
            }
            resp.item
        }

    /** 为应用文件准备下载。 */
    suspend fun prepareSoftwareDownload(id: String): Result<SoftwareDownloadPrepareResponse> =
        runCatchingNetwork {
            val resp = api.prepareSoftwareDownload(id)
            // The server must report both success and ready. The error text wins over message,
            // which wins over the local default.
            if (!resp.success || !resp.ready) {
                throw IllegalStateException(resp.error ?: resp.message ?: "准备下载失败")
            }
            resp
        }

    /**
     * 审核通过/拒绝。提交完整的 update 对象，
     * 把 item 的现有字段原样抄入，仅改 status 与 rejectReason。
     */
    suspend fun reviewSoftware(
        item: ReviewSoftwareItemDto,
        status: String,
        rejectReason: String? = null
    ): Result<String> = runCatchingNetwork {
        // Existing fields are copied because the update takes a full object, so omitting them
        // would overwrite them with empty values. Platform defaults to "pc", and a blank fileId
        // falls back to the nested file's id.
        val req = ReviewSoftwareUpdateRequest(
            title = item.title.orEmpty(),
            categoryId = item.categoryId.orEmpty(),
            platform = item.platform ?: "pc",
            tags = item.tags.orEmpty(),
            description = item.description.orEmpty(),
            iconKey = item.iconKey.orEmpty(),
            previewImageKeys = item.previewImageKeys.orEmpty(),
            fileId = item.fileId.orEmpty().ifBlank { item.file?.id.orEmpty() },
            status = status,
            rejectReason = if (status == "rejected") {
                (rejectReason?.trim()?.takeIf { it.isNotBlank() } ?: "审核未通过")
            } else null
        )
        // Uses item.id as the path id, so the item must come from a list or detail fetch.
        val resp = api.updateSoftwareSubmission(item.id, req)
        if (!resp.success) throw IllegalStateException(resp.error ?: "审核失败")
        // The server message is preferred. Any status other than "approved" reports as returned.
        resp.message ?: if (status == "approved") "已通过" else "已退回"
    }

    // ─── 热点审核 ──────────────────────────────────────────────────────────

    suspend fun fetchPendingHotPosts(page: Int, limit: Int = PAGE_SIZE): Result<ReviewListPage<ReviewHotPostItemDto>> =
        runCatchingNetwork {
            val resp = api.listHotPosts(status = "pending", page = page, limit = limit)
            if (!resp.success) throw IllegalStateException(resp.error ?: "获取待审热点失败")
            val list = resp.items.orEmpty()
            val total = resp.total ?: list.size
            val hasMore = resp.hasMore ?: (page * limit < total)
            ReviewListPage(items = list, total = total, hasMore = hasMore)
        }

    suspend fun fetchHotPostDetail(id: String): Result<ReviewHotPostItemDto> =
        runCatchingNetwork {
            val resp = api.getHotPost(id)
            if (!resp.success || resp.post == null) {
                throw IllegalStateException(resp.error ?: "获取热点详情失败")
            }
            resp.post
        }

    suspend fun reviewHotPost(
        id: String,
        status: String,
        rejectReason: String? = null
    ): Result<String> = runCatchingNetwork {
        // A rejection reason is trimmed, and a null or blank reason becomes a default text. Every
        // other status sends no reason at all.
        val req = ReviewStatusUpdateRequest(
            status = status,
            rejectReason = if (status == "rejected")
                (rejectReason?.trim()?.takeIf { it.isNotBlank() } ?: "帖子未通过审核")
            else null
        )
        val resp = api.updateHotPost(id, req)
        if (!resp.success) throw IllegalStateException(resp.error ?: "审核失败")
        resp.message ?: if (status == "approved") "已通过" else "已退回"
    }

    // ─── 评论审核 ──────────────────────────────────────────────────────────

    suspend fun fetchPendingComments(page: Int, limit: Int = PAGE_SIZE): Result<ReviewListPage<ReviewCommentItemDto>> =
        runCatchingNetwork {
            val resp = api.listComments(status = "pending", page = page, limit = limit)
            if (!resp.success) throw IllegalStateException(resp.error ?: "获取待审评论失败")
            val list = resp.items.orEmpty()
            val total = resp.total ?: list.size
            val hasMore = resp.hasMore ?: (page * limit < total)
            ReviewListPage(items = list, total = total, hasMore = hasMore)
        }

    suspend fun reviewComment(
        id: String,
        status: String,
        rejectReason: String? = null
    ): Result<String> = runCatchingNetwork {
        // Same rejection-reason rule as for hot posts, with a comment-specific default.
        val req = ReviewStatusUpdateRequest(
            status = status,
            rejectReason = if (status == "rejected")
                (rejectReason?.trim()?.takeIf { it.isNotBlank() } ?: "评论未通过审核")
            else null
        )
        val resp = api.updateComment(id, req)
        if (!resp.success) throw IllegalStateException(resp.error ?: "审核失败")
        resp.message ?: if (status == "approved") "已通过" else "已退回"
    }

    /**
     * Removes the comment outright rather than changing its review status.
     */
    suspend fun deleteComment(id: String): Result<String> = runCatchingNetwork {
        val resp = api.deleteComment(id)
        if (!resp.success) throw IllegalStateException(resp.error ?: "删除评论失败")
        resp.message ?: "评论已删除"
    }

    // ─── 工具函数 ─────────────────────────────────────────────────────────

    private inline fun <T> runCatchingNetwork(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        // HTTP errors are replaced with an IllegalStateException carrying the server's text. The
        // IllegalStateExceptions thrown inside the blocks fall through to the generic branch
        // unchanged.
        Result.failure(IllegalStateException(parseHttpError(e)))
    } catch (e: Exception) {
        Result.failure(e)
    }

    private fun parseHttpError(e: HttpException): String {
        // Reading the error body consumes it, so it can be read only once.
        val raw = e.response()?.errorBody()?.string()
        if (!raw.isNullOrBlank()) {
            // Malformed JSON yields null instead of throwing. The error field is tried before
            // message, and blank values are skipped.
            val err = runCatching { gson.fromJson(raw, ApiErrorResponse::class.java) }.getOrNull()
            val msg = err?.error?.takeIf { it.isNotBlank() } ?: err?.message?.takeIf { it.isNotBlank() }
            if (!msg.isNullOrBlank()) return msg
        }
        // Fallback when no usable text exists, e.g. a 403 with an empty body gives the message
        // with code 403.
        return "请求失败（${e.code()}）"
    }
}
