/*
 * Declares the Retrofit endpoints for the AI features under api/ai: status and single runs,
 * settings, characters, conversations, memory, prompt tags, workflows, a node-and-edge graph,
 * credit, a card market and a draft market. Each method is a suspend function, so Retrofit sends
 * the request when it is called and returns the decoded body, or throws when the call fails or the
 * HTTP status is not successful. Most collections follow one shape: GET the list, PUT a body to
 * the collection path, and DELETE by id. Writes shaped this way answer with AiSimpleResponse.
 */
package com.mz.game.data.remote.api

import com.mz.game.data.remote.dto.AiCharacterListResponse
import com.mz.game.data.remote.dto.AiCharacterUpsertRequest
import com.mz.game.data.remote.dto.AiConversationListResponse
import com.mz.game.data.remote.dto.AiConversationResponse
import com.mz.game.data.remote.dto.AiCreditResponse
import com.mz.game.data.remote.dto.AiGraphBulkRequest
import com.mz.game.data.remote.dto.AiGraphEdgeRequest
import com.mz.game.data.remote.dto.AiGraphNodeUpsertRequest
import com.mz.game.data.remote.dto.AiGraphResponse
import com.mz.game.data.remote.dto.AiMarketCardResponse
import com.mz.game.data.remote.dto.AiMarketClassifyRequest
import com.mz.game.data.remote.dto.AiMarketClassifyResponse
import com.mz.game.data.remote.dto.AiMarketDraftImportResponse
import com.mz.game.data.remote.dto.AiMarketDraftListResponse
import com.mz.game.data.remote.dto.AiMarketDraftPublishRequest
import com.mz.game.data.remote.dto.AiMarketDraftResponse
import com.mz.game.data.remote.dto.AiMarketDraftTitleRequest
import com.mz.game.data.remote.dto.AiMarketEditRequest
import com.mz.game.data.remote.dto.AiMarketListResponse
import com.mz.game.data.remote.dto.AiMarketPublishRequest
import com.mz.game.data.remote.dto.AiMemoryListResponse
import com.mz.game.data.remote.dto.AiMemoryUpsertRequest
import com.mz.game.data.remote.dto.AiNanoBananaSettingsResponse
import com.mz.game.data.remote.dto.AiNanoBananaSettingsUpsertRequest
import com.mz.game.data.remote.dto.AiPromptTagListResponse
import com.mz.game.data.remote.dto.AiPromptTagUpsertRequest
import com.mz.game.data.remote.dto.AiRunRequest
import com.mz.game.data.remote.dto.AiRunResponse
import com.mz.game.data.remote.dto.AiSaveConversationRequest
import com.mz.game.data.remote.dto.AiSimpleResponse
import com.mz.game.data.remote.dto.AiStatusResponse
import com.mz.game.data.remote.dto.AiWorkflowListResponse
import com.mz.game.data.remote.dto.AiWorkflowUpsertRequest
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths carry no leading slash, so Retrofit resolves each one relative to the base URL's path
 * rather than to the host root.
 */
interface AiApiService {
    @GET("api/ai/status")
    suspend fun getStatus(): AiStatusResponse

    /** One server-side AI action (prompt chosen by app and actionCode); answers with the text. */
    @POST("api/ai/run")
    suspend fun run(@Body body: AiRunRequest): AiRunResponse

    @GET("api/ai/nano-banana/settings")
    suspend fun getNanoBananaSettings(): AiNanoBananaSettingsResponse

    /** Saves the settings and answers with them as stored. */
    @PUT("api/ai/nano-banana/settings")
    suspend fun upsertNanoBananaSettings(
        @Body body: AiNanoBananaSettingsUpsertRequest,
    ): AiNanoBananaSettingsResponse

    @GET("api/ai/characters")
    suspend fun listCharacters(): AiCharacterListResponse

    /**
     * No id is in the path, so the body alone decides which character is written. The answer is
     * only an AiSimpleResponse, so the stored record has to be read back through listCharacters if
     * it is needed.
     */
    @PUT("api/ai/characters")
    suspend fun upsertCharacter(@Body body: AiCharacterUpsertRequest): AiSimpleResponse

    /**
     * Retrofit percent-encodes the id, so a slash inside it stays within this one path segment.
     */
    @DELETE("api/ai/characters/{id}")
    suspend fun deleteCharacter(@Path("id") id: String): AiSimpleResponse

    @GET("api/ai/conversations")
    suspend fun listConversations(): AiConversationListResponse

    /**
     * Creation is a POST to the collection and answers with AiConversationResponse, the same type
     * getConversation returns. Later saves through saveConversation get only AiSimpleResponse
     * back.
     */
    @POST("api/ai/conversations")
    suspend fun createConversation(@Body body: AiSaveConversationRequest): AiConversationResponse

    @GET("api/ai/conversations/{id}")
    suspend fun getConversation(@Path("id") id: String): AiConversationResponse

    /**
     * Takes the same request body as createConversation but is aimed at an existing id.
     */
    @PUT("api/ai/conversations/{id}")
    suspend fun saveConversation(
        @Path("id") id: String,
        @Body body: AiSaveConversationRequest,
    ): AiSimpleResponse

    @DELETE("api/ai/conversations/{id}")
    suspend fun deleteConversation(@Path("id") id: String): AiSimpleResponse

    @GET("api/ai/memory")
    suspend fun listMemory(): AiMemoryListResponse

    @PUT("api/ai/memory")
    suspend fun upsertMemory(@Body body: AiMemoryUpsertRequest): AiSimpleResponse

    @DELETE("api/ai/memory/{id}")
    suspend fun deleteMemory(@Path("id") id: String): AiSimpleResponse

    @GET("api/ai/tags")
    suspend fun listTags(): AiPromptTagListResponse

    @PUT("api/ai/tags")
    suspend fun upsertTag(@Body body: AiPromptTagUpsertRequest): AiSimpleResponse

    @DELETE("api/ai/tags/{id}")
    suspend fun deleteTag(@Path("id") id: String): AiSimpleResponse

    @GET("api/ai/workflows")
    suspend fun listWorkflows(): AiWorkflowListResponse

    @PUT("api/ai/workflows")
    suspend fun upsertWorkflow(@Body body: AiWorkflowUpsertRequest): AiSimpleResponse

    @DELETE("api/ai/workflows/{id}")
    suspend fun deleteWorkflow(@Path("id") id: String): AiSimpleResponse

    /**
     * A null query is left out of the URL, so listGraph() sends only limit=50, and
     * listGraph("cat") requests api/ai/graph?query=cat&limit=50.
     */
    @GET("api/ai/graph")
    suspend fun listGraph(
        @Query("query") query: String? = null,
        @Query("limit") limit: Int = 50,
    ): AiGraphResponse

    @PUT("api/ai/graph/nodes")
    suspend fun upsertGraphNode(@Body body: AiGraphNodeUpsertRequest): AiSimpleResponse

    @DELETE("api/ai/graph/nodes/{id}")
    suspend fun deleteGraphNode(@Path("id") id: String): AiSimpleResponse

    @PUT("api/ai/graph/edges")
    suspend fun linkGraphNodes(@Body body: AiGraphEdgeRequest): AiSimpleResponse

    /**
     * A single POST carries the whole batch, and one AiSimpleResponse reports on all of it.
     */
    @POST("api/ai/graph/bulk")
    suspend fun bulkGraph(@Body body: AiGraphBulkRequest): AiSimpleResponse

    /**
     * A DELETE on the collection path itself, with no id, so it targets the whole graph rather
     * than one node.
     */
    @DELETE("api/ai/graph")
    suspend fun clearGraph(): AiSimpleResponse

    @GET("api/ai/credit")
    suspend fun getCredit(): AiCreditResponse

    /**
     * Paging is by offset: at the default size, the second page is offset=20&limit=20. The
     * filters, including mine, are strings and are dropped from the URL when null.
     */
    @GET("api/ai/market")
    suspend fun listMarketCards(
        @Query("query") query: String? = null,
        @Query("mine") mine: String? = null,
        @Query("sort") sort: String? = null,
        @Query("category") category: String? = null,
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 20,
    ): AiMarketListResponse

    @GET("api/ai/market/{id}")
    suspend fun getMarketCard(@Path("id") id: String): AiMarketCardResponse

    @POST("api/ai/market/classify")
    suspend fun classifyMarketCard(@Body body: AiMarketClassifyRequest): AiMarketClassifyResponse

    /**
     * Editing is a POST to a sub-path of the card. It answers with the same AiMarketCardResponse
     * as getMarketCard, not a bare success flag.
     */
    @POST("api/ai/market/{id}/edit")
    suspend fun editMarketCard(
        @Path("id") id: String,
        @Body body: AiMarketEditRequest,
    ): AiMarketCardResponse

    /**
     * A PUT to the market collection with no id, so the body alone identifies what is published.
     */
    @PUT("api/ai/market")
    suspend fun publishMarketCard(@Body body: AiMarketPublishRequest): AiSimpleResponse

    /**
     * A POST with no body, so the id in the path is all the server receives.
     */
    @POST("api/ai/market/{id}/import")
    suspend fun importMarketCard(@Path("id") id: String): AiSimpleResponse

    @DELETE("api/ai/market/{id}")
    suspend fun deleteMarketCard(@Path("id") id: String): AiSimpleResponse

    /**
     * Uses the same offset paging and null-dropped filters as listMarketCards, but has no category
     * filter.
     */
    @GET("api/ai/draft-market")
    suspend fun listMarketDrafts(
        @Query("query") query: String? = null,
        @Query("mine") mine: String? = null,
        @Query("sort") sort: String? = null,
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 20,
    ): AiMarketDraftListResponse

    @PUT("api/ai/draft-market")
    suspend fun publishMarketDraft(@Body body: AiMarketDraftPublishRequest): AiSimpleResponse

    @GET("api/ai/draft-market/{id}")
    suspend fun getMarketDraft(@Path("id") id: String): AiMarketDraftResponse

    @POST("api/ai/draft-market/{id}/title")
    suspend fun renameMarketDraft(
        @Path("id") id: String,
        @Body body: AiMarketDraftTitleRequest,
    ): AiMarketDraftResponse

    /**
     * Unlike importMarketCard, this answers with its own AiMarketDraftImportResponse rather than
     * AiSimpleResponse.
     */
    @POST("api/ai/draft-market/{id}/import")
    suspend fun importMarketDraft(@Path("id") id: String): AiMarketDraftImportResponse

    @DELETE("api/ai/draft-market/{id}")
    suspend fun deleteMarketDraft(@Path("id") id: String): AiSimpleResponse
}
