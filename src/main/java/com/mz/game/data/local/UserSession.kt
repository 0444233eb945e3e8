/*
 * Maps server user DTOs to the single locally stored UserEntity and supplies display fallbacks for
 * blank profile fields. Both persist functions clear the users table before inserting, so it is
 * left holding just the given user.
 */
package com.mz.game.data.local

import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.remote.dto.UserDto

/**
 * Null profile text becomes "" and a null memberExpiresAt becomes 0. Only the integer 1 counts as
 * true, so 0 or 2 both give false. An admin is always marked as a reviewer as well.
 */
fun UserDto.toLoggedInUserEntity(password: String): UserEntity = UserEntity(
    id = id,
    username = username,
    email = email,
    nickname = nickname.orEmpty(),
    bio = bio.orEmpty(),
    avatarUrl = avatarUrl.orEmpty(),
    backgroundUrl = backgroundUrl.orEmpty(),
    password = password,
    isLoggedIn = true,
    isAdmin = isAdmin == 1,
    isReviewer = isAdmin == 1 || isReviewer == 1,
    isMember = isMember == 1,
    memberExpiresAt = memberExpiresAt ?: 0L
)

/**
 * Same mapping as toLoggedInUserEntity, except the caller passes in the stored password, which
 * defaults to "".
 */
fun UserDto.toSessionUserEntity(existingPassword: String = ""): UserEntity = UserEntity(
    id = id,
    username = username,
    email = email,
    nickname = nickname.orEmpty(),
    bio = bio.orEmpty(),
    avatarUrl = avatarUrl.orEmpty(),
    backgroundUrl = backgroundUrl.orEmpty(),
    password = existingPassword,
    isLoggedIn = true,
    isAdmin = isAdmin == 1,
    isReviewer = isAdmin == 1 || isReviewer == 1,
    isMember = isMember == 1,
    memberExpiresAt = memberExpiresAt ?: 0L
)

fun UserEntity.canReview(): Boolean = isAdmin || isReviewer

/**
 * A whitespace-only nickname such as "  " falls back to username.
 */
fun UserEntity.displayName(): String = nickname.trim().ifBlank { username }

fun UserEntity.displayBio(): String = bio.trim().ifBlank { DEFAULT_USER_BIO }

fun UserEntity.loginAccount(): String = email.trim().ifBlank { username }

/**
 * The two calls are separate here, so if the insert fails after the delete, the table is left
 * empty.
 */
suspend fun persistLoggedInUser(userDao: UserDao, user: UserEntity) {
    userDao.deleteAllUsers()
    userDao.insertUser(user)
}

/**
 * Keeps the profile but stores isLoggedIn as false.
 */
suspend fun persistUserAwaitingRelogin(userDao: UserDao, user: UserEntity) {
    userDao.deleteAllUsers()
    userDao.insertUser(user.copy(isLoggedIn = false))
}

/**
 * Returned by displayBio when the stored bio is blank.
 */
const val DEFAULT_USER_BIO = "今天也要开心玩游戏～"
