/*
 * Keeps a locally cached carousel in step with the server and exposes it to the UI. Screens
 * observe the DAO rows mapped to CarouselItem, while syncCarousel fetches the remote list,
 * compares it with the current cache snapshot and replaces the whole cache only when the data
 * differs. Fetch errors come back as a failed Result holding a CarouselException instead of being
 * thrown, and the cache is left untouched then.
 */
package com.mz.game.data.repository

import android.util.Log
import com.mz.game.data.local.dao.CarouselDao
import com.mz.game.data.local.hasCarouselDataChanged
import com.mz.game.data.local.toEntity
import com.mz.game.data.local.toUiModel
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.AppApiService
import com.mz.game.data.remote.dto.CarouselItemDto
import com.mz.game.ui.component.carousel.CarouselItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import retrofit2.HttpException
import java.io.IOException

class CarouselRepository(
    private val carouselDao: CarouselDao,
    private val api: AppApiService = RetrofitClient.appApi
) {

    /**
     * Callers see remote data only after syncCarousel has written it into the DAO.
     */
    fun observeCarouselItems(): Flow<List<CarouselItem>> {
        return carouselDao.observeAll().map { entities ->
            entities.map { it.toUiModel() }
        }
    }

    suspend fun syncCarousel(): Result<CarouselSyncResult> {
        // This count is read before the fetch, so servedFromCacheFirst reflects the cache before this sync
        // wrote to it.
        val beforeCount = carouselDao.getAllSnapshot().size
        Log.d(TAG, "syncCarousel start, cachedCount=$beforeCount")
        return fetchRemoteCarousel().map { remoteItems ->
            val cached = carouselDao.getAllSnapshot()
            val hasChanged = hasCarouselDataChanged(cached, remoteItems)
            if (hasChanged) {
                // One timestamp is shared by every entity written in this pass.
                val now = System.currentTimeMillis()
                val updatedEntities = remoteItems.map { it.toEntity(now) }
                // The whole set is swapped at once; no write happens when nothing changed.
                carouselDao.replaceAll(updatedEntities)
                Log.d(TAG, "syncCarousel updated cache, remoteCount=${remoteItems.size}")
            } else {
                Log.d(TAG, "syncCarousel no changes, skip cache write")
            }
            CarouselSyncResult(
                remoteCount = remoteItems.size,
                cacheUpdated = hasChanged,
                servedFromCacheFirst = beforeCount > 0
            )
        }.onFailure { error ->
            Log.w(TAG, "syncCarousel failed: ${error.message}")
        }
    }

    private suspend fun fetchRemoteCarousel(): Result<List<CarouselItemDto>> {
        // Only cancellation escapes this method; every other error becomes a failed Result with readable text.
        return try {
            val response = api.getCarousel()
            if (!response.success) {
                return Result.failure(CarouselException(response.error ?: "获取轮播失败"))
            }
            // A successful reply with null items counts as an empty remote list.
            Result.success(response.items ?: emptyList())
        } catch (error: HttpException) {
            // The HTTP status goes into the text, so a 500 reply reads with 500 in brackets.
            Result.failure(CarouselException("获取轮播失败（${error.code()}）"))
        } catch (error: IOException) {
            Result.failure(CarouselException("网络连接失败，请检查网络后重试。"))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(CarouselException(error.message ?: "获取轮播失败"))
        }
    }

    companion object {
        private const val TAG = "CarouselRepository"
    }
}
