/*
 * Writes the given user to the local database as the current logged-in user by delegating entirely
 * to persistLoggedInUser.
 */
package com.mz.game

import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.local.persistLoggedInUser

/** 启动页：将用户写入本地库并作为当前登录用户 */
internal suspend fun splashPersistUser(userDao: UserDao, user: UserEntity) {
    persistLoggedInUser(userDao, user)
}
