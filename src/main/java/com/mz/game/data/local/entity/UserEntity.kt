package com.mz.game.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本机保存的账号：一次只保留一行（登录时先清空再写入）。password 为登录时输入的明文，
 * 供启动时自动登录；lastLoginAt 决定 getLastUser 取哪一行。
 */
@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey val id: String,
    val username: String,
    val email: String,
    val nickname: String = "",
    val bio: String = "",
    val avatarUrl: String = "",
    val backgroundUrl: String = "",
    val password: String = "",
    val isLoggedIn: Boolean = false,
    val isAdmin: Boolean = false,
    val isReviewer: Boolean = false,
    val isMember: Boolean = false,
    val memberExpiresAt: Long = 0L,
    val lastLoginAt: Long = System.currentTimeMillis()
)
