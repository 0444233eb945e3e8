/*
 * Persists download tasks and their progress. upsert creates or replaces a whole task row, and
 * partial updates then narrow it: status alone, progress with status and error, or the binding to
 * a fetch download, each one stamping updatedAt. observeAll gives a live newest-first list, and
 * single rows are looked up by id or by software id.
 */
package com.mz.game.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.mz.game.data.local.entity.DownloadTaskEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    @Query("SELECT * FROM download_tasks ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<DownloadTaskEntity>>

    @Query("SELECT * FROM download_tasks WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): DownloadTaskEntity?

    @Query("SELECT * FROM download_tasks WHERE softwareId = :softwareId ORDER BY createdAt DESC LIMIT 1")
    suspend fun getLatestBySoftwareId(softwareId: String): DownloadTaskEntity?

    @Query("SELECT * FROM download_tasks WHERE status IN ('queued', 'pending', 'downloading', 'completed')")
    suspend fun getActiveTasks(): List<DownloadTaskEntity>

    /**
     * REPLACE removes any old row with the same key and inserts the new one, so every column is
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(task: DownloadTaskEntity)

    /**
     * Changes only a row whose key already exists; a missing task is not inserted.
     */
    @Update
    suspend fun update(task: DownloadTaskEntity)

    @Query("UPDATE download_tasks SET status = :status, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateStatus(id: String, status: String, updatedAt: Long)

    /**
     * errorMessage is always written, so passing null clears an earlier error.
     */
    @Query("UPDATE download_tasks SET downloadedBytes = :downloadedBytes, status = :status, errorMessage = :errorMessage, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateProgress(
        id: String,
        downloadedBytes: Long,
        status: String,
        errorMessage: String?,
        updatedAt: Long
    )

    @Query("UPDATE download_tasks SET fetchDownloadId = :fetchDownloadId, fetchNamespace = :fetchNamespace, fetchUrl = :fetchUrl, fetchSessionToken = :fetchSessionToken, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateFetchBinding(
        id: String,
        fetchDownloadId: Int,
        fetchNamespace: String,
        fetchUrl: String,
        fetchSessionToken: String,
        updatedAt: Long
    )

    @Query("DELETE FROM download_tasks WHERE id = :id")
    suspend fun deleteById(id: String)
}
