/*
 * Loads and joins activities through ActivityApiService and wraps every outcome in a Result whose
 * failure carries a user-facing message. runCatchingNetwork maps HTTP errors to the server's error
 * or message text, I/O errors to a fixed connection message, and other exceptions to their own
 * message, while rethrowing cancellation. The companion tracks, in SharedPreferences, whether each
 * activity's popup was already shown on the current calendar day.
 */
package com.mz.game.data.repository

import android.content.Context
import com.google.gson.Gson
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.ActivityApiService
import com.mz.game.data.remote.dto.ActivityDto
import com.mz.game.data.remote.dto.ApiErrorResponse
import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class ActivityRepository(
    private val api: ActivityApiService = RetrofitClient.activityApi,
    private val gson: Gson = RetrofitClient.gson
) {
    suspend fun fetchActivities(): Result<List<ActivityDto>> = runCatchingNetwork {
        val response = api.getActivities()
        if (!response.success) {
            error(response.error ?: "加载活动失败")
        }
        // A successful response without items yields an empty list rather than a failure.
        response.items ?: emptyList()
    }

    suspend fun joinActivity(id: String): Result<String> = runCatchingNetwork {
        val response = api.joinActivity(id)
        if (!response.success) {
            error(response.error ?: "参与失败")
        }
        response.message?.takeIf { it.isNotBlank() } ?: "参与成功"
    }

    private inline fun <T> runCatchingNetwork(block: () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of turning into a failed
            // Result.
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(IllegalStateException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(IllegalStateException(e.message ?: "操作失败"))
        }
    }

    private fun parseHttpError(exception: HttpException): String {
        val raw = exception.response()?.errorBody()?.string()
        if (!raw.isNullOrBlank()) {
            // Malformed JSON is ignored. error is preferred over message, and if neither is
            // non-blank the fallback shows the status code, for example 500.
            val parsed = runCatching { gson.fromJson(raw, ApiErrorResponse::class.java) }.getOrNull()
            parsed?.error?.takeIf { it.isNotBlank() }?.let { return it }
            parsed?.message?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return "请求失败（${exception.code()}）"
    }

    companion object {
        private const val PREFS = "activity_center_prefs"

        fun shouldShowPopupToday(context: Context, activityId: String): Boolean {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val key = popupDateKey(activityId)
            val lastShown = prefs.getString(key, null)
            // LocalDate.now() uses the device's default zone, so the popup becomes eligible again
            // after local midnight, and also when nothing was ever stored.
            return lastShown != todayKey()
        }

        fun markPopupShownToday(context: Context, activityId: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(popupDateKey(activityId), todayKey())
                .apply()
        }

        private fun popupDateKey(activityId: String): String = "popup_date_$activityId"

        private fun todayKey(): String = LocalDate.now().toString()
    }
}
