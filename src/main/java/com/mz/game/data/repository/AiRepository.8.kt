package com.mz.game.data.repository

import com.mz.game.data.remote.api.AiApiService
import com.mz.game.data.remote.dto.AiMarketDraftDto
import com.mz.game.data.remote.dto.AiMarketDraftPublishRequest
import com.mz.game.data.remote.dto.AiMarketDraftTitleRequest
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * Every call returns a Result, so callers never see exceptions other than cancellation.
 */
class AiRepository(private val api: AiApiService) {
    // 草稿广场接口
    suspend fun getMarketDraft(id: String): Result<AiMarketDraftDto> {
        return try {
            val resp = api.getMarketDraft(id)
            // A success flag without a draft still counts as failure; the server's error text wins
            // over the fallback message.
            if (!resp.success || resp.draft == null) {
                throw IllegalStateException(resp.error ?: "半成品不存在")
            }
            Result.success(resp.draft)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            // HTTP errors become an IllegalStateException carrying parseHttpError's message.
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun publishMarketDraft(request: AiMarketDraftPublishRequest): Result<String> {
        return try {
            val resp = api.publishMarketDraft(request)
            if (!resp.success) {
                throw IllegalStateException(resp.error ?: "发布失败")
            }
            // A successful publish with no id yields an empty string, not a failure.
            Result.success(resp.id.orEmpty())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun renameMarketDraft(id: String, title: String): Result<AiMarketDraftDto> {
        return try {
            val resp = api.renameMarketDraft(id, AiMarketDraftTitleRequest(title))
            if (!resp.success || resp.draft == null) {
                throw IllegalStateException(resp.error ?: "改名失败")
            }
            Result.success(resp.draft)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun importMarketDraft(id: String): Result<AiDraftImportResult> {
        return try {
            val resp = api.importMarketDraft(id)
            // A blank conversationId fails the import even when success is true; a missing
            // characterId becomes empty.
            if (!resp.success || resp.conversationId.isNullOrBlank()) {
                throw IllegalStateException(resp.error ?: "导入失败")
            }
            Result.success(
                AiDraftImportResult(
                    conversationId = resp.conversationId,
                    characterId = resp.characterId.orEmpty()
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun deleteMarketDraft(id: String): Result<Unit> {
        return try {
            val resp = api.deleteMarketDraft(id)
            if (!resp.success) {
                throw IllegalStateException(resp.error ?: "下架失败")
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
