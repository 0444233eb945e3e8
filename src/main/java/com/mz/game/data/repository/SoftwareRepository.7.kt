package com.mz.game.data.repository

import com.mz.game.data.remote.api.SoftwareApiService
import com.mz.game.data.remote.dto.PinSoftwareCommentRequest
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class SoftwareRepository(private val api: SoftwareApiService) {

    suspend fun toggleSoftwareCommentLike(commentId: String): Result<Pair<Boolean, Int>> {
        return try {
            val resp = api.toggleSoftwareCommentLike(commentId)
            // A success=false reply is thrown here so the generic catch wraps the server's error
            // text in SoftwareException.
            if (!resp.success) throw IllegalStateException(resp.error ?: "点赞失败")
            // Nested data fields win; top-level liked and likeCount are used only when data or its
            // field is null.
            val liked = resp.data?.isZaned ?: resp.liked
            val count = resp.data?.zanCount ?: resp.likeCount
            Result.success(liked to count)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    suspend fun deleteSoftwareComment(commentId: String): Result<String> {
        return try {
            val resp = api.deleteSoftwareComment(commentId)
            if (!resp.success) throw IllegalStateException(resp.error ?: "删除评论失败")
            Result.success(resp.message ?: "评论已删除")
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    suspend fun pinSoftwareComment(commentId: String, pinned: Boolean): Result<String> {
        return try {
            val resp = api.pinSoftwareComment(commentId, PinSoftwareCommentRequest(pinned))
            if (!resp.success) throw IllegalStateException(resp.error ?: "顶置操作失败")
            Result.success(resp.message ?: if (pinned) "评论已顶置" else "已取消顶置")
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    companion object {
        private fun resolveHasMore(
            explicitHasMore: Boolean?,
            offset: Int,
            itemCount: Int,
            total: Int?,
            limit: Int
        ): Boolean {
            // Precedence is explicit flag, then total, then page size. With total 30, offset 20
            // and 10 items, 30 < 30 gives false.
            if (explicitHasMore != null) return explicitHasMore
            if (total != null) return offset + itemCount < total
            // Without a total, a full page counts as more: limit 20 with exactly 20 items returns
            // true even if none remain.
            return itemCount >= limit
        }
    }
}
