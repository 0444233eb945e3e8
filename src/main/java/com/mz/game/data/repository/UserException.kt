/*
 * Plain Exception subclass that carries only a message string.
 */
package com.mz.game.data.repository

class UserException(message: String) : Exception(message)
