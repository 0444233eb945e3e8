/*
 * Redeems a member card code through the member API and returns the outcome as a Result instead of
 * throwing. redeemMemberCard checks and sends the code, then maps the response into a
 * MemberRedeemResult. runCatchingNetwork turns each failure, including the method's own validation
 * errors, into a SoftwareException with a user-facing message, and parseHttpError supplies that
 * message for HTTP errors.
 */
package com.mz.game.data.repository

import com.google.gson.Gson
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.MemberApiService
import com.mz.game.data.remote.dto.ApiErrorResponse
import com.mz.game.data.remote.dto.RedeemMemberCardRequest

import java.io.IOException
import java.util.concurrent.CancellationException

import retrofit2.HttpException

class MemberRepository(
    private val api: MemberApiService = RetrofitClient.memberApi,
    private val gson: Gson = RetrofitClient.gson
) {

    suspend fun redeemMemberCard(code: String): Result<MemberRedeemResult> = runCatchingNetwork {
        // A blank or whitespace-only code throws before any request is made, and the generic
        // Exception branch below turns it into a failure carrying this prompt.
        val body = code.trim().ifBlank {
            throw IllegalStateException("请输入卡密")
        }
        val response = api.redeemCard(RedeemMemberCardRequest(code = body))
        if (!response.success) {
            throw IllegalStateException(response.error ?: response.message ?: "兑换失败")
        }
        val card = response.card
        // Expiry falls back from the top-level field to traffic, then to 0. A card with
        // durationDays 0 counts as permanent; with no card at all, permanent is false and
        // durationDays is 0.
        MemberRedeemResult(
            message = response.message ?: "会员兑换成功",
            memberExpiresAt = response.memberExpiresAt ?: response.traffic?.memberExpiresAt ?: 0L,
            permanent = card?.permanent == true || card?.durationDays == 0,
            durationDays = card?.durationDays ?: 0,
            creditAdded = response.creditAdded,
            creditBalance = response.creditBalance
        )
    }

    private inline fun <T> runCatchingNetwork(block: () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of becoming a failed
            // Result; this catch must stay ahead of the Exception branch.
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "兑换失败"))
        }
    }

    private fun parseHttpError(exception: HttpException): String {
        val rawBody = exception.response()?.errorBody()?.string()
        if (!rawBody.isNullOrBlank()) {
            val parsed = runCatching {
                gson.fromJson(rawBody, ApiErrorResponse::class.java)
            }.getOrNull()
            if (parsed != null) {
                // Prefers a non-blank error, then a non-blank message; a body such as {} parses
                // with neither, so the status-code text is used.
                return parsed.error?.takeIf { it.isNotBlank() }
                    ?: parsed.message?.takeIf { it.isNotBlank() }
                    ?: "请求失败（${exception.code()}）"
            }
        }
        return "请求失败（${exception.code()}）"
    }
}
