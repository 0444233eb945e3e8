package com.mz.game.data.repository

import com.mz.game.data.remote.api.SoftwareApiService
import com.mz.game.data.remote.dto.CommentConfigDto
import com.mz.game.data.remote.dto.CreateSoftwareCommentRequest
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class SoftwareRepository(private val api: SoftwareApiService) {

    companion object {
        // Prefers the server's flag, then the known total, and otherwise assumes more when the page came back full.
        private fun resolveHasMore(
            explicit: Boolean?,
            offset: Int,
            itemCount: Int,
            total: Int?,
            limit: Int
        ): Boolean {
            if (explicit != null) {
                return explicit
            }
            if (total != null) {
                return offset + itemCount < total
            }
            return itemCount >= limit
        }
    }

    suspend fun fetchSoftwareComments(
        softwareId: String,
        type: String,
        page: Int,
        limit: Int
    ): Result<SoftwareCommentsPage> {
        return try {
            val response = api.getSoftwareComments(softwareId, type, page, limit)
            if (!response.success) {
                // Thrown inside the try so the generic catch wraps the server's message in a
                // SoftwareException.
                throw IllegalStateException(response.error ?: "获取评论失败")
            }
            val commentsData = response.data
            val comments = commentsData?.comments ?: emptyList()
            // Nested total wins over top-level total; with neither, this page's size is used, so a
            // full first page (10 of limit 10) reports no more.
            val total = commentsData?.total ?: response.total ?: comments.size
            // Without a server flag, pages are treated as 1-based: page 2, limit 8, total 20 gives
            // 16 < 20, so more; page 3 gives 24 < 20, so none.
            val hasMore = response.hasMore ?: (page * limit < total)
            Result.success(
                SoftwareCommentsPage(
                    comments,
                    total,
                    hasMore,
                    page,
                    response.commentConfig ?: CommentConfigDto()
                )
            )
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

    suspend fun fetchSoftwareCommentReplies(
        commentId: String,
        page: Int = 1,
        limit: Int = 8
    ): Result<SoftwareCommentRepliesPage> {
        return try {
            val response = api.getSoftwareCommentReplies(commentId, page, limit)
            if (!response.success) {
                throw IllegalStateException(response.error ?: "获取回复失败")
            }
            val repliesData = response.data
            val replies = repliesData?.comments ?: emptyList()
            val total = repliesData?.total ?: response.total ?: replies.size
            val hasMore = response.hasMore ?: (page * limit < total)
            Result.success(
                SoftwareCommentRepliesPage(
                    replies,
                    total,
                    hasMore,
                    page
                )
            )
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

    suspend fun postSoftwareComment(
        softwareId: String,
        content: String,
        replyTo: String? = null
    ): Result<String> {
        return try {
            val response = api.createSoftwareComment(
                softwareId,
                CreateSoftwareCommentRequest(content, replyTo)
            )
            if (!response.success) {
                throw IllegalStateException(response.error ?: "发表评论失败")
            }
            // Prefers msg, then message, then the fixed success text.
            Result.success(response.msg ?: response.message ?: "评论成功")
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
}
