package com.mz.game.data.repository

import com.mz.game.data.remote.api.AiApiService
import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.data.remote.dto.AiCharacterUpsertRequest
import com.mz.game.data.remote.dto.AiMemoryUpsertRequest
import java.util.concurrent.CancellationException
import retrofit2.HttpException

// Each call below turns API results and HTTP errors into Result values;
// coroutine cancellation is rethrown instead of being wrapped.
class AiRepository(
    private val api: AiApiService
) {

    suspend fun upsertMemory(request: AiMemoryUpsertRequest): Result<String> = try {
        val response = api.upsertMemory(request)
        if (!response.success) {
            // This is thrown inside the try, so the generic catch turns it into a failure. The
            // fixed text is used only when the server sends no error.
            throw IllegalStateException(response.error ?: "保存记忆失败")
        }
        // A successful reply without an id yields an empty string, not a failure.
        Result.success(response.id.orEmpty())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        // A non-2xx HTTP status becomes a failure carrying the parseHttpError message, and the
        // HttpException itself is not kept as the cause.
        Result.failure(IllegalStateException(parseHttpError(e)))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun deleteMemory(id: String): Result<Unit> = try {
        val response = api.deleteMemory(id)
        if (!response.success) {
            throw IllegalStateException(response.error ?: "删除记忆失败")
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        Result.failure(IllegalStateException(parseHttpError(e)))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun listCharacters(): Result<List<AiCharacterDto>> = try {
        val response = api.listCharacters()
        if (!response.success) {
            throw IllegalStateException(response.error ?: "加载角色失败")
        }
        // The cache is filled only when the request succeeded, before the list is returned.
        Result.success(response.characters.also { AiConversationHomeCache.putCharacters(it) })
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        Result.failure(IllegalStateException(parseHttpError(e)))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun upsertCharacter(request: AiCharacterUpsertRequest): Result<String> = try {
        val response = api.upsertCharacter(request)
        if (!response.success) {
            throw IllegalStateException(response.error ?: "保存角色失败")
        }
        Result.success(response.id.orEmpty())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        Result.failure(IllegalStateException(parseHttpError(e)))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun deleteCharacter(id: String): Result<Unit> = try {
        val response = api.deleteCharacter(id)
        if (!response.success) {
            throw IllegalStateException(response.error ?: "删除角色失败")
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
