/*
 * Keeps local user records and tracks which one is logged in through the isLoggedIn flag.
 */
package com.mz.game.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mz.game.data.local.entity.UserEntity

@Dao
interface UserDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUser(user: UserEntity)

    /**
     * If several rows carry the flag, LIMIT 1 returns just one of them, in no defined order.
     */
    @Query("SELECT * FROM users WHERE isLoggedIn = 1 LIMIT 1")
    suspend fun getLoggedInUser(): UserEntity?

    @Query("SELECT * FROM users ORDER BY lastLoginAt DESC LIMIT 1")
    suspend fun getLastUser(): UserEntity?

    @Query("UPDATE users SET isLoggedIn = 0")
    suspend fun markAllLoggedOut()

    @Query("DELETE FROM users")
    suspend fun deleteAllUsers()
}
