package com.mz.game.data.repository

import com.mz.game.data.remote.api.AiApiService
import com.mz.game.data.remote.dto.AiGraphEdgeRequest
import com.mz.game.data.remote.dto.AiGraphNodeUpsertRequest
import com.mz.game.data.remote.dto.AiMemoryNodeDto
import java.util.concurrent.CancellationException
import retrofit2.HttpException

// Suspend calls that create, link, delete, clear and list AI memory graph nodes
// through the API, turning each result or failure into a Result.
// Cancellation is rethrown; HTTP errors are mapped through parseHttpError.
class AiRepository(private val api: AiApiService) {
    suspend fun upsertGraphNode(request: AiGraphNodeUpsertRequest): Result<String> {
        // CancellationException must be caught before Exception, which would otherwise turn
        // coroutine cancellation into an ordinary failure. HttpException is wrapped so callers get
        // the parseHttpError text as the message.
        return try {
            val response = api.upsertGraphNode(request)
            // A body with success false is thrown here and caught by the generic Exception branch,
            // so it becomes Result.failure. The server error text is used, or the fixed fallback
            // when it is null.
            if (!response.success) throw IllegalStateException(response.error ?: "保存节点失败")
            // A null id still counts as success and yields an empty string.
            Result.success(response.id.orEmpty())
        } catch (e: CancellationException) { throw e } catch (e: HttpException) { Result.failure(IllegalStateException(parseHttpError(e))) } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun linkGraphNodes(request: AiGraphEdgeRequest): Result<Unit> {
        return try {
            val response = api.linkGraphNodes(request)
            if (!response.success) throw IllegalStateException(response.error ?: "连接节点失败")
            Result.success(Unit)
        } catch (e: CancellationException) { throw e } catch (e: HttpException) { Result.failure(IllegalStateException(parseHttpError(e))) } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun deleteGraphNode(id: String): Result<Unit> {
        return try {
            val response = api.deleteGraphNode(id)
            if (!response.success) throw IllegalStateException(response.error ?: "删除节点失败")
            Result.success(Unit)
        } catch (e: CancellationException) { throw e } catch (e: HttpException) { Result.failure(IllegalStateException(parseHttpError(e))) } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun clearGraph(): Result<Unit> {
        return try {
            val response = api.clearGraph()
            if (!response.success) throw IllegalStateException(response.error ?: "清空图谱失败")
            Result.success(Unit)
        } catch (e: CancellationException) { throw e } catch (e: HttpException) { Result.failure(IllegalStateException(parseHttpError(e))) } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun listMemory(): Result<List<AiMemoryNodeDto>> {
        return try {
            val response = api.listMemory()
            if (!response.success) throw IllegalStateException(response.error ?: "加载记忆失败")
            // Nodes are returned in server order, unfiltered.
            Result.success(response.nodes)
        } catch (e: CancellationException) { throw e } catch (e: HttpException) { Result.failure(IllegalStateException(parseHttpError(e))) } catch (e: Exception) { Result.failure(e) }
    }
}
