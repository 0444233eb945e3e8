package com.mz.game.data.repository

import com.mz.game.data.remote.api.AiApiService
import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.data.remote.dto.AiMarketCardResponse
import com.mz.game.data.remote.dto.AiMarketClassifyRequest
import com.mz.game.data.remote.dto.AiMarketClassifyResponse
import com.mz.game.data.remote.dto.AiMarketListResponse
import com.mz.game.data.remote.dto.AiMarketPublishRequest
import com.mz.game.data.remote.dto.AiSimpleResponse
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * AI 角色卡市场仓库。
 */
class AiRepository(private val api: AiApiService) {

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
            val q = query.ifBlank { null }
            val mine = if (mineOnly) "1" else null
            val h = if (hot) "hot" else null
            // A blank category and "全部" both become null, so no category filter is passed.
            val cat = category.takeIf { it.isNotBlank() && it != "全部" }
            val resp: AiMarketListResponse = api.listMarketCards(q, mine, h, cat, offset, limit)
            // A response with success false is thrown here and turned into Result.failure by the
            // Exception catch, carrying the server error or this default message.
            if (!resp.success) throw IllegalStateException(resp.error ?: "加载角色卡市场失败")
            val page = AiMarketPage(resp.cards, resp.hasMore, resp.categories)
            // 热门默认首屏（非「我发布的」、无搜索、全部分类）：写入全局缓存
            if (hot && !mineOnly && query.isBlank() && (category.isBlank() || category == "\u5168\u90e8") && offset == 0) {
                AiMarketCardCache.putHot(page.cards)
            }
            Result.success(page)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            // HTTP errors become IllegalStateException so callers read the message from
            // parseHttpError.
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 单卡详情。 */
    suspend fun getMarketCard(id: String): Result<AiMarketCardDto> {
        return try {
            val resp: AiMarketCardResponse = api.getMarketCard(id)
            // A successful response without a card is still a failure.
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
            // A missing id still counts as success and yields "".
            Result.success(resp.id ?: "")
        } catch (e: CancellationException) { throw e
        } catch (e: HttpException) { Result.failure(IllegalStateException(parseHttpError(e))) }
        catch (e: Exception) { Result.failure(e) }
    }

    /** AI 分类。 */
    suspend fun classifyMarketCard(name: String, summary: String, persona: String): Result<String> {
        return try {
            val resp: AiMarketClassifyResponse = api.classifyMarketCard(AiMarketClassifyRequest(name, summary, persona))
            if (!resp.success) throw IllegalStateException(resp.error ?: "分类失败")
            Result.success(resp.category)
        } catch (e: CancellationException) { throw e
        } catch (e: HttpException) { Result.failure(IllegalStateException(parseHttpError(e))) }
        catch (e: Exception) { Result.failure(e) }
    }

}
