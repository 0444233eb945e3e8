/*
 * Defines an Exception subclass that takes only its message text.
 */
package com.mz.game.data.repository

class NotificationException(message: String) : Exception(message)
