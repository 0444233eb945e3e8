package com.mz.game.data.repository

import com.mz.game.data.remote.api.AiApiService
import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.data.remote.dto.AiMarketEditRequest
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * Each call returns a Result: coroutine cancellation is rethrown, and every other error becomes a
 * failure.
 */
class AiRepository(
    private val api: AiApiService,
) {

    suspend fun editMarketCard(
        id: String,
        request: AiMarketEditRequest,
    ): Result<AiMarketCardDto> {
        return try {
            val resp = api.editMarketCard(id, request)
            val card = resp.card
            // A success flag without a card is also a failure. error() throws
            // IllegalStateException, which the generic catch returns as a failure carrying the
            // server message or the fallback text.
            if (!resp.success || card == null) {
                error(resp.error ?: "保存失败")
            }
            Result.success(card)
        } catch (error: CancellationException) {
            throw error
        } catch (error: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(error)))
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun importMarketCard(id: String): Result<String> {
        return try {
            val resp = api.importMarketCard(id)
            // A blank id is treated as a failure even when success is true.
            if (!resp.success || resp.id.isNullOrBlank()) {
                error(resp.error ?: "导入失败")
            }
            Result.success(resp.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(error)))
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun deleteMarketCard(id: String): Result<Unit> {
        return try {
            val resp = api.deleteMarketCard(id)
            if (!resp.success) {
                error(resp.error ?: "下架失败")
            }
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(error)))
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun listMarketDrafts(
        query: String = "",
        mineOnly: Boolean = false,
        hot: Boolean = false,
        offset: Int = 0,
        limit: Int = 20,
    ): Result<AiMarketDraftPage> {
        return try {
            // A blank query and false flags are sent as null rather than empty or false values.
            val resp = api.listMarketDrafts(
                query.ifBlank { null },
                if (mineOnly) "1" else null,
                if (hot) "hot" else null,
                offset,
                limit,
            )
            if (!resp.success) {
                error(resp.error ?: "加载半成品市场失败")
            }
            val page = AiMarketDraftPage(resp.drafts, resp.hasMore)
            // Only the unfiltered first page of the hot list is cached.
            if (hot && !mineOnly && query.isBlank() && offset == 0) {
                AiMarketDraftCache.putHot(page.drafts)
            }
            Result.success(page)
        } catch (error: CancellationException) {
            throw error
        } catch (error: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(error)))
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

}
