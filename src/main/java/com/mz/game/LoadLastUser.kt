/*
 * Passes the DAO's last stored user straight through, null included.
 */
package com.mz.game

import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity

suspend fun loadLastUser(userDao: UserDao): UserEntity? {
    return userDao.getLastUser()
}
