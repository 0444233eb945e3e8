package com.mz.game

import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity

/** 启动探测本地缓存用户 */
internal suspend fun splashCachedUser(userDao: UserDao): UserEntity? = userDao.getLastUser()
