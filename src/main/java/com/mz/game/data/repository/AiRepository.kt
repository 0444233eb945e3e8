/*
 * Wraps the AI backend calls for conversations, credit, the memory graph, characters, prompt tags,
 * workflows, image settings and the two market listings, and turns each call into a Kotlin Result.
 * Most methods call the injected AiApiService and check the DTO's success flag, so a reply with
 * success false becomes a failure carrying the server's error text or a fixed fallback message.
 * The three image uploads skip Retrofit: they build an OkHttp multipart request with the bearer
 * token from AuthTokenHolder and parse the JSON body with the shared Gson. Coroutine cancellation
 * is always rethrown, and HTTP error bodies go through parseHttpError. Successful list calls also
 * write to the conversation, market-card and draft caches.
 */
package com.mz.game.data.repository

import android.content.Context
import com.mz.game.data.auth.AuthTokenHolder
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.AiApiService
import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.data.remote.dto.AiCharacterResponse
import com.mz.game.data.remote.dto.AiCharacterUpsertRequest
import com.mz.game.data.remote.dto.AiConversationDto
import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.remote.dto.AiCreditResponse
import com.mz.game.data.remote.dto.AiGraphBulkRequest
import com.mz.game.data.remote.dto.AiGraphEdgeRequest
import com.mz.game.data.remote.dto.AiGraphNodeUpsertRequest
import com.mz.game.data.remote.dto.AiGraphResponse
import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.data.remote.dto.AiMarketCardResponse
import com.mz.game.data.remote.dto.AiMarketClassifyRequest
import com.mz.game.data.remote.dto.AiMarketClassifyResponse
import com.mz.game.data.remote.dto.AiMarketDraftDto
import com.mz.game.data.remote.dto.AiMarketDraftPublishRequest
import com.mz.game.data.remote.dto.AiMarketDraftResponse
import com.mz.game.data.remote.dto.AiMarketDraftTitleRequest
import com.mz.game.data.remote.dto.AiMarketEditRequest
import com.mz.game.data.remote.dto.AiMarketListResponse
import com.mz.game.data.remote.dto.AiMarketPublishRequest
import com.mz.game.data.remote.dto.AiMemoryNodeDto
import com.mz.game.data.remote.dto.AiMemoryUpsertRequest
import com.mz.game.data.remote.dto.AiNanoBananaSettingsDto
import com.mz.game.data.remote.dto.AiNanoBananaSettingsUpsertRequest
import com.mz.game.data.remote.dto.AiPromptTagDto
import com.mz.game.data.remote.dto.AiPromptTagUpsertRequest
import com.mz.game.data.remote.dto.AiRunRequest
import com.mz.game.data.remote.dto.AiSaveConversationRequest
import com.mz.game.data.remote.dto.AiSimpleResponse
import com.mz.game.data.remote.dto.AiStatusDto
import com.mz.game.data.remote.dto.AiWorkflowDto
import com.mz.game.data.remote.dto.AiWorkflowListResponse
import com.mz.game.data.remote.dto.AiWorkflowUpsertRequest
import com.mz.game.data.remote.dto.ApiErrorResponse
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException

/**
 * api defaults to RetrofitClient.aiApi, but any AiApiService can be passed in. The constructor
 * stays public, so besides the shared copy from getInstance, callers can make instances of their
 * own, each with its own lazily built upload client.
 */
class AiRepository(
    private val api: AiApiService = RetrofitClient.aiApi,
) {
    /**
     * Built on the first upload and then reused by uploadCharacterAvatar, uploadMarketDraftIcon
     * and uploadMarketPreview. The Retrofit-based methods never touch it.
     */
    private val imageUploadClient: OkHttpClient by lazy {
        // newBuilder copies the shared client's settings and shares its connection pool and
        // dispatcher. Only the timeouts are raised here, so a large image can take up to 150
        // seconds in total before the call fails.
        RetrofitClient.sharedOkHttpClient.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .callTimeout(150, TimeUnit.SECONDS)
            .build()
    }

    companion object {
        /**
         * Volatile plus the second null check inside synchronized gives double-checked locking:
         * two threads racing on first use still end up sharing one instance, and later calls read
         * the field without locking.
         */
        @Volatile
        private var instance: AiRepository? = null

        /** 进程内共用的一份仓库（默认服务）；context 只为调用处统一，不被持有。 */
        fun getInstance(context: Context): AiRepository =
            instance ?: synchronized(this) { instance ?: AiRepository().also { instance = it } }
    }

    // Cancellation is rethrown; HTTP errors become a readable message; other exceptions become a failure.
    suspend fun status(): Result<AiStatusDto> = try {
        // A reply counts as valid only when success is true and the ai payload is present. A
        // successful reply with no ai object is still turned into a failure.
        val response = api.getStatus()
        if (!response.success || response.ai == null) {
            // The thrown exception is caught by the generic Exception branch below, so callers
            // receive it as Result.failure with this message and never see it thrown.
            throw IllegalStateException(response.error ?: "获取 AI 状态失败")
        }
        Result.success(response.ai)
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: HttpException) {
        // The raw HttpException is swapped for an IllegalStateException whose message is the
        // server's error text. Callers can therefore show exception.message without knowing about
        // Retrofit.
        Result.failure(IllegalStateException(parseHttpError(throwable)))
    } catch (throwable: Exception) {
        Result.failure(throwable)
    }

    suspend fun listConversations(): Result<List<AiConversationSummaryDto>> = try {
        val response = api.listConversations()
        if (!response.success) {
            throw IllegalStateException(response.error ?: "加载对话失败")
        }
        // The cache is written only on success and before the Result is built. A failed or
        // cancelled load leaves the previously cached conversation list in place. The list itself
        // is passed through unchanged.
        Result.success(response.conversations.also { AiConversationHomeCache.put(it) })
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: HttpException) {
        Result.failure(IllegalStateException(parseHttpError(throwable)))
    } catch (throwable: Exception) {
        Result.failure(throwable)
    }

    suspend fun createConversation(request: AiSaveConversationRequest): Result<AiConversationDto> = try {
        val response = api.createConversation(request)
        // Both checks are needed: success with a null conversation still fails, so Result.success
        // never carries null.
        if (!response.success || response.conversation == null) {
            throw IllegalStateException(response.error ?: "创建对话失败")
        }
        Result.success(response.conversation)
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: HttpException) {
        Result.failure(IllegalStateException(parseHttpError(throwable)))
    } catch (throwable: Exception) {
        Result.failure(throwable)
    }

    suspend fun getConversation(id: String): Result<AiConversationDto> = try {
        val response = api.getConversation(id)
        if (!response.success || response.conversation == null) {
            throw IllegalStateException(response.error ?: "加载对话失败")
        }
        Result.success(response.conversation)
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: HttpException) {
        Result.failure(IllegalStateException(parseHttpError(throwable)))
    } catch (throwable: Exception) {
        Result.failure(throwable)
    }


    // AI 相关仓库：对话、额度与图谱接入。

    /**
     * 上传当前对话快照。
     * HTTP 错误与其他异常统一包装为 Result.failure，取消异常继续抛出。
     */
    suspend fun saveConversation(
        id: String,
        request: AiSaveConversationRequest
    ): Result<Unit> {
        return try {
            val resp = api.saveConversation(id, request)
            // Only the success flag is checked; anything else in the save reply is dropped and
            // callers get Unit.
            if (!resp.success) throw IllegalStateException(resp.error ?: "保存对话失败")
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 删除指定对话。 */
    suspend fun deleteConversation(id: String): Result<Unit> {
        return try {
            val resp = api.deleteConversation(id)
            if (!resp.success) throw IllegalStateException(resp.error ?: "删除对话失败")
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 查询 AI 额度。 */
    suspend fun credit(): Result<AiCreditResponse> {
        return try {
            val resp = api.getCredit()
            // Unlike status, the whole response object is returned on success. Callers read the
            // credit fields straight from the DTO.
            if (!resp.success) throw IllegalStateException(resp.error ?: "获取额度失败")
            Result.success(resp)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 拉取图谱；query 为 null 或空白时按 null 传给接口 */
    suspend fun listGraph(query: String? = null, limit: Int = 50): Result<AiGraphResponse> {
        return try {
            // ifBlank maps a query of "" or "   " to null, so the server sees no query parameter
            // at all, while "cat" is sent as it is. limit defaults to 50 and is passed through
            // without any range check here.
            val resp = api.listGraph(query?.ifBlank { null }, limit)
            if (!resp.success) throw IllegalStateException(resp.error ?: "加载图谱失败")
            Result.success(resp)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 批量写入图谱。 */
    suspend fun bulkGraph(request: AiGraphBulkRequest): Result<Unit> {
        return try {
            val resp = api.bulkGraph(request)
            // Only the success flag is checked, so the caller learns nothing about partial writes
            // unless the server reports them as an error.
            if (!resp.success) throw IllegalStateException(resp.error ?: "写入图谱失败")
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    // Suspend calls that create, link, delete, clear and list AI memory graph nodes
    // through the API, turning each result or failure into a Result.
    // Cancellation is rethrown; HTTP errors are mapped through parseHttpError.
    suspend fun upsertGraphNode(request: AiGraphNodeUpsertRequest): Result<String> {
        return try {
            val response = api.upsertGraphNode(request)
            if (!response.success) throw IllegalStateException(response.error ?: "保存节点失败")
            // A successful upsert whose reply has no id yields Result.success(""). Callers telling
            // new from existing nodes must treat the empty string as "no id returned".
            Result.success(response.id.orEmpty())
        } catch (e: CancellationException) { throw e } catch (e: HttpException) { Result.failure(IllegalStateException(parseHttpError(e))) } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun linkGraphNodes(request: AiGraphEdgeRequest): Result<Unit> {
        return try {
            val response = api.linkGraphNodes(request)
            // Same pattern as upsertGraphNode, but the edge reply is reduced to Unit.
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
            // The whole graph is cleared in one server call; the conversation cache is left
            // untouched.
            if (!response.success) throw IllegalStateException(response.error ?: "清空图谱失败")
            Result.success(Unit)
        } catch (e: CancellationException) { throw e } catch (e: HttpException) { Result.failure(IllegalStateException(parseHttpError(e))) } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun listMemory(): Result<List<AiMemoryNodeDto>> {
        return try {
            val response = api.listMemory()
            if (!response.success) throw IllegalStateException(response.error ?: "加载记忆失败")
            // nodes is returned as the DTO holds it; no cache is written, unlike conversations and
            // characters.
            Result.success(response.nodes)
        } catch (e: CancellationException) { throw e } catch (e: HttpException) { Result.failure(IllegalStateException(parseHttpError(e))) } catch (e: Exception) { Result.failure(e) }
    }

    // Each call below turns API results and HTTP errors into Result values;
    // coroutine cancellation is rethrown instead of being wrapped.

    suspend fun upsertMemory(request: AiMemoryUpsertRequest): Result<String> = try {
        val response = api.upsertMemory(request)
        if (!response.success) {
            throw IllegalStateException(response.error ?: "保存记忆失败")
        }
        // Like upsertGraphNode, a missing id turns into an empty string rather than a failure.
        Result.success(response.id.orEmpty())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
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
        // Mirrors listConversations: on success the character list goes into
        // AiConversationHomeCache.putCharacters before being returned, and a failed load leaves
        // the cached characters as they were.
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
        // A missing id again becomes "", so success does not promise a usable id.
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



    // ── 标签库 CRUD ────────────────────────────────────────────────────────
    suspend fun listTags(): Result<List<AiPromptTagDto>> = runCatching {
        // runCatching catches every Throwable, including cancellation. The fold below rethrows
        // CancellationException and any non-Exception throwable such as an Error, so this form
        // behaves like the try/catch methods above.
        val resp = api.listTags()
        if (!resp.success) throw IllegalStateException(resp.error ?: "加载标签失败")
        resp.tags
    }.fold(
        onSuccess = { Result.success(it) },
        onFailure = { e ->
            if (e is CancellationException || e !is Exception) throw e
            if (e is HttpException) {
                Result.failure(IllegalStateException(parseHttpError(e)))
            } else {
                Result.failure(e)
            }
        }
    )

    suspend fun upsertTag(request: AiPromptTagUpsertRequest): Result<String> = runCatching {
        val resp = api.upsertTag(request)
        if (!resp.success) throw IllegalStateException(resp.error ?: "保存标签失败")
        // The Elvis fallback to "" matches orEmpty in the other upserts.
        resp.id ?: ""
    }.fold(
        onSuccess = { Result.success(it) },
        onFailure = { e ->
            if (e is CancellationException || e !is Exception) throw e
            if (e is HttpException) {
                Result.failure(IllegalStateException(parseHttpError(e)))
            } else {
                Result.failure(e)
            }
        }
    )

    suspend fun deleteTag(id: String): Result<Unit> = runCatching {
        val resp = api.deleteTag(id)
        if (!resp.success) throw IllegalStateException(resp.error ?: "删除标签失败")
        // The explicit Unit gives runCatching a Result<Unit> to match the declared return type.
        Unit
    }.fold(
        onSuccess = { Result.success(it) },
        onFailure = { e ->
            if (e is CancellationException || e !is Exception) throw e
            if (e is HttpException) {
                Result.failure(IllegalStateException(parseHttpError(e)))
            } else {
                Result.failure(e)
            }
        }
    )

    // ── 角色头像上传 ────────────────────────────────────────────────────────
    suspend fun uploadCharacterAvatar(
        id: String,
        file: File,
        mimeType: String,
        fileName: String
    ): Result<AiCharacterDto> = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because execute below is a blocking OkHttp call. runCatching then
        // wraps the whole block, so a missing token, a bad file or a network IOException all come
        // out as Result.failure through the fold.
        runCatching {
            // Fails before any network work when no token is stored. The message asks the user to
            // log in first.
            val token = AuthTokenHolder.get()
                ?: throw IllegalStateException("请先登录后再上传头像")
            // The form has a single part named "file". toMediaTypeOrNull returns null for an
            // unparseable mimeType, and the body is then sent without a content type instead of
            // throwing.
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    fileName,
                    file.asRequestBody(mimeType.toMediaTypeOrNull())
                )
                .build()

            // The path is appended straight to currentBaseUrl, so this relies on the base URL
            // ending with a slash, as Retrofit base URLs must. id is put into the path without
            // encoding.
            val url = RetrofitClient.currentBaseUrl() + "api/ai/characters/$id/avatar"
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            // use closes the response even when the body is unreadable or the check below throws,
            // which returns the connection to the shared pool.
            imageUploadClient.newCall(request).execute().use { resp ->
                val json = resp.body?.string()
                // Gson returns null for an empty string, and runCatching turns malformed JSON into
                // null. Both cases drop through to the fallback message that carries the HTTP
                // status code.
                val parsed = runCatching {
                    RetrofitClient.gson.fromJson(json ?: "", AiCharacterResponse::class.java)
                }.getOrNull()
                if (parsed?.success == true && parsed.character != null) {
                    parsed.character
                } else {
                    // The server's error text wins when the body parsed. Otherwise a reply such as
                    // a 413 with an HTML body gives the fallback message including (413).
                    val err = parsed?.error ?: "头像上传失败（${resp.code}）"
                    throw IllegalStateException(err)
                }
            }
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { e ->
                if (e is CancellationException || e !is Exception) throw e
                if (e is HttpException) {
                    Result.failure(IllegalStateException(parseHttpError(e)))
                } else {
                    Result.failure(e)
                }
            }
        )
    }


    // AI 角色卡市场仓库。

    /** 角色卡市场（搜索 / 分页）。搜索框关键词走后端搜索。 */
    suspend fun listMarketCards(
        query: String = "",
        mineOnly: Boolean = false,
        hot: Boolean = false,
        category: String = "",
        offset: Int = 0,
        limit: Int = 20
    ): Result<AiMarketPage> {
        return try {
            // Worked example: query "  ", mineOnly true, hot false, category "全部", offset 20 gives
            // q null, mine "1", h null, cat null. Only offset and limit are always sent.
            val q = query.ifBlank { null }
            val mine = if (mineOnly) "1" else null
            val h = if (hot) "hot" else null
            // Blank and the literal "全部" both mean no category filter, so neither is sent to the
            // server.
            val cat = category.takeIf { it.isNotBlank() && it != "全部" }
            val resp: AiMarketListResponse = api.listMarketCards(q, mine, h, cat, offset, limit)
            if (!resp.success) throw IllegalStateException(resp.error ?: "加载角色卡市场失败")
            // categories from the reply are kept alongside the cards, so every page carries the
            // server's current category list.
            val page = AiMarketPage(resp.cards, resp.hasMore, resp.categories)
            // 热门默认首屏（非「我发布的」、无搜索、全部分类）：写入全局缓存
            if (hot && !mineOnly && query.isBlank() && (category.isBlank() || category == "\u5168\u90e8") && offset == 0) {
                AiMarketCardCache.putHot(page.cards)
            }
            Result.success(page)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 单卡详情。 */
    suspend fun getMarketCard(id: String): Result<AiMarketCardDto> {
        return try {
            val resp: AiMarketCardResponse = api.getMarketCard(id)
            // A missing card is reported with the not-found fallback even when success is true.
            if (!resp.success || resp.card == null) throw IllegalStateException(resp.error ?: "角色卡不存在")
            Result.success(resp.card)
        } catch (e: CancellationException) { throw e
        } catch (e: HttpException) { Result.failure(IllegalStateException(parseHttpError(e))) }
        catch (e: Exception) { Result.failure(e) }
    }

    /** 发布角色卡，返回 id（缺省为空字符串）。 */
    suspend fun publishMarketCard(request: AiMarketPublishRequest): Result<String> {
        return try {
            val resp: AiSimpleResponse = api.publishMarketCard(request)
            if (!resp.success) throw IllegalStateException(resp.error ?: "发布失败")
            // As with the other upserts, a missing id becomes an empty string, which the KDoc
            // above notes.
            Result.success(resp.id ?: "")
        } catch (e: CancellationException) { throw e
        } catch (e: HttpException) { Result.failure(IllegalStateException(parseHttpError(e))) }
        catch (e: Exception) { Result.failure(e) }
    }

    /** AI 分类。 */
    suspend fun classifyMarketCard(name: String, summary: String, persona: String): Result<String> {
        return try {
            // The three fields are wrapped into one AiMarketClassifyRequest in the same order as
            // the parameters.
            val resp: AiMarketClassifyResponse = api.classifyMarketCard(AiMarketClassifyRequest(name, summary, persona))
            if (!resp.success) throw IllegalStateException(resp.error ?: "分类失败")
            // category comes straight from the reply, and only the success flag is checked first.
            Result.success(resp.category)
        } catch (e: CancellationException) { throw e
        } catch (e: HttpException) { Result.failure(IllegalStateException(parseHttpError(e))) }
        catch (e: Exception) { Result.failure(e) }
    }



    suspend fun editMarketCard(
        id: String,
        request: AiMarketEditRequest,
    ): Result<AiMarketCardDto> {
        return try {
            val resp = api.editMarketCard(id, request)
            // Copying card into a local val lets Kotlin smart-cast it to non-null after error()
            // below, which throws IllegalStateException and never returns.
            val card = resp.card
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
            // Unlike publishMarketCard, a blank or missing id is a failure here. The isNullOrBlank
            // contract lets resp.id be used as non-null in Result.success.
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
            // Only the success flag matters; the error message reads as taking the card off the
            // market.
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
            // Arguments are positional, so their order must match AiApiService.listMarketDrafts:
            // query, mine flag, hot flag, offset, limit. There is no category filter for drafts.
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
            // Drafts pages carry no category list, unlike AiMarketPage.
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


    // Every call returns a Result, so callers never see exceptions other than cancellation.
    // 草稿广场接口
    suspend fun getMarketDraft(id: String): Result<AiMarketDraftDto> {
        return try {
            val resp = api.getMarketDraft(id)
            // A missing draft with success true still fails with the not-found fallback.
            if (!resp.success || resp.draft == null) {
                throw IllegalStateException(resp.error ?: "半成品不存在")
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

    suspend fun publishMarketDraft(request: AiMarketDraftPublishRequest): Result<String> {
        return try {
            val resp = api.publishMarketDraft(request)
            if (!resp.success) {
                throw IllegalStateException(resp.error ?: "发布失败")
            }
            // A missing id becomes an empty string, as in publishMarketCard.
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
            // The new title is wrapped in AiMarketDraftTitleRequest. The server returns the
            // updated draft, which is required to be non-null.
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
            // Importing needs a non-blank conversationId to succeed. A missing characterId is
            // allowed and becomes "".
            if (!resp.success || resp.conversationId.isNullOrBlank()) {
                throw IllegalStateException(resp.error ?: "导入失败")
            }
            // Example: a reply with conversationId "c1" and no characterId gives
            // AiDraftImportResult("c1", "").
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


    // Uploads images for AI market entries (a draft icon or a preview card) and maps the
    // server reply to a Result.

    /**
     * 上传草稿图标。
     */
    suspend fun uploadMarketDraftIcon(
        id: String,
        file: File,
        mimeType: String,
        fileName: String
    ): Result<AiMarketDraftDto> = withContext(Dispatchers.IO) {
        try {
            // error() throws IllegalStateException, which the catch below wraps as a failure
            // before any request is built.
            val token = AuthTokenHolder.get() ?: error("请先登录后再上传图标")
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    fileName,
                    file.asRequestBody(mimeType.toMediaTypeOrNull())
                )
                .build()
            // The URL is built like the avatar upload's and relies on the same trailing slash in
            // the base URL.
            val request = Request.Builder()
                .url("${RetrofitClient.currentBaseUrl()}api/ai/draft-market/$id/icon")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            // use closes the response in all cases. Reading the body with string() consumes it, so
            // it is read only once here.
            imageUploadClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val parsed = runCatching {
                    RetrofitClient.gson.fromJson(raw, AiMarketDraftResponse::class.java)
                }.getOrNull()
                // A null parse result, a success flag that is false and a missing draft all take
                // this branch. A successful reply with no draft is reported as an upload failure.
                if (parsed == null || !parsed.success || parsed.draft == null) {
                    error(parsed?.error ?: "图标上传失败（${response.code}）")
                }
                // parsed and parsed.draft are smart-cast to non-null here because the branch above
                // always throws.
                Result.success(parsed.draft)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 上传市场内容的预览图。
     */
    suspend fun uploadMarketPreview(
        id: String,
        file: File,
        mimeType: String,
        fileName: String
    ): Result<AiMarketCardDto> = withContext(Dispatchers.IO) {
        try {
            // Same flow as uploadMarketDraftIcon, but it posts to the market card preview path and
            // expects an AiMarketCardResponse.
            val token = AuthTokenHolder.get() ?: error("请先登录后再上传预览图")
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    fileName,
                    file.asRequestBody(mimeType.toMediaTypeOrNull())
                )
                .build()
            val request = Request.Builder()
                .url("${RetrofitClient.currentBaseUrl()}api/ai/market/$id/preview")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            // The response is closed by use whether the card parses or not.
            imageUploadClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val parsed = runCatching {
                    RetrofitClient.gson.fromJson(raw, AiMarketCardResponse::class.java)
                }.getOrNull()
                // The check requires a card object in a successful reply. The fallback message
                // carries the HTTP status code, for example 500.
                if (parsed == null || !parsed.success || parsed.card == null) {
                    error(parsed?.error ?: "预览图上传失败（${response.code}）")
                }
                Result.success(parsed.card)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A plain value holder for a credit order's status: whether it is funded, the balance, the
     * order and package ids, the quoted credits, and the price with its currency. Equality and
     * copy come from the data class.
     */
    data class CreditStatusResult(
        val status: String,
        val funded: Boolean,
        val balanceCredits: Long,
        val orderId: String,
        val packageId: String,
        val quotedCredits: Long,
        val priceCny: Double,
        val currency: String
    )

    /**
     * A plain value holder for a created payment order: ids, quoted credits, price and currency,
     * an expiry value and codeUrl. The code gives no unit for expiresAt.
     */
    data class WechatPaymentOrderResult(
        val orderId: String,
        val packageId: String,
        val quotedCredits: Long,
        val priceCny: Double,
        val currency: String,
        val expiresAt: Long,
        val codeUrl: String
    )

    /**
     * Runs one AI action. app and actionCode pick the action, variables fill it in, and the
     * nullable options are forwarded as they are, so a null stays null in the request.
     */
    suspend fun run(
        app: String,
        actionCode: String,
        variables: Map<String, String>,
        model: String? = null,
        vendorId: String? = null,
        spaceId: String? = null,
        userId: String? = null,
        includeReasoning: Boolean? = null
    ): Result<String> = runCatchingApi {
        /**
         * Every parameter is passed by name into AiRunRequest, so adding a field to the request
         * will not silently shift the others.
         */
        val response = api.run(
            AiRunRequest(
                app = app,
                actionCode = actionCode,
                variables = variables,
                model = model,
                vendorId = vendorId,
                spaceId = spaceId,
                userId = userId,
                includeReasoning = includeReasoning
            )
        )
        if (!response.success) {
            val msg = response.error ?: "AI请求失败"
            throw IllegalStateException(msg)
        }
        /**
         * text is returned only after the success check. A failure with no error text falls back
         * to the fixed message.
         */
        response.text
    }

    suspend fun listWorkflows(): Result<List<AiWorkflowDto>> = runCatchingApi {
        val response = api.listWorkflows()
        if (!response.success) {
            val msg = response.error ?: "加载工作流失败"
            throw IllegalStateException(msg)
        }
        // workflows is passed through unchanged and no cache is written.
        response.workflows
    }

    suspend fun upsertWorkflow(request: AiWorkflowUpsertRequest): Result<String> = runCatchingApi {
        val response = api.upsertWorkflow(request)
        if (!response.success) {
            val msg = response.error ?: "保存工作流失败"
            throw IllegalStateException(msg)
        }
        // A missing id becomes "", as in the other upserts.
        response.id.orEmpty()
    }

    suspend fun deleteWorkflow(id: String): Result<Unit> = runCatchingApi {
        // The block ends with an if that has no else, so its value is Unit, which matches
        // Result<Unit>.
        val response = api.deleteWorkflow(id)
        if (!response.success) {
            val msg = response.error ?: "删除工作流失败"
            throw IllegalStateException(msg)
        }
    }

    suspend fun getNanoBananaSettings(): Result<AiNanoBananaSettingsDto> = runCatchingApi {
        val response = api.getNanoBananaSettings()
        if (!response.success) {
            val msg = response.error ?: "加载NanoBanana设置失败"
            throw IllegalStateException(msg)
        }
        // A successful reply must also carry settings. Otherwise the call fails with the
        // empty-settings message instead of returning null.
        response.settings ?: throw IllegalStateException("NanoBanana设置为空")
    }

    suspend fun upsertNanoBananaSettings(
        request: AiNanoBananaSettingsUpsertRequest
    ): Result<AiNanoBananaSettingsDto> = runCatchingApi {
        val response = api.upsertNanoBananaSettings(request)
        if (!response.success) {
            val msg = response.error ?: "保存NanoBanana设置失败"
            throw IllegalStateException(msg)
        }
        // The saved settings come back from the server and are required in the same way as in the
        // getter.
        response.settings ?: throw IllegalStateException("NanoBanana设置为空")
    }

    // Cancellation is rethrown; HTTP errors become failures carrying the server's error text.
    private inline fun <T> runCatchingApi(block: () -> T): Result<T> {
        // Inline lets the block call suspend functions, because it is inlined into the suspend
        // caller. The catch order matters: cancellation is rethrown first, HttpException is mapped
        // next, and every other Exception is wrapped as is.
        return try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun parseHttpError(e: HttpException): String {
        // errorBody().string() consumes the error body, so this helper should run at most once per
        // exception. A later read gets nothing.
        val raw = e.response()?.errorBody()?.string()
        if (!raw.isNullOrBlank()) {
            val parsed = runCatching {
                RetrofitClient.gson.fromJson(raw, ApiErrorResponse::class.java)
            }.getOrNull()
            // error is preferred over message, and blank values count as missing. Example:
            // {"error":"","message":"quota exceeded"} gives "quota exceeded".
            val message = parsed?.error?.takeIf { it.isNotBlank() } ?: parsed?.message?.takeIf { it.isNotBlank() }
            if (!message.isNullOrBlank()) return message
        }
        // When the body is empty, not JSON, or has neither field, the exception's own message is
        // used. Only when that is blank too does the fallback with the status code, such as (404),
        // apply.
        return e.message?.takeIf { it.isNotBlank() } ?: "请求失败（${e.code()}）"
    }
}
