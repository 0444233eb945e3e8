/*
 * Exception whose message is the user-facing text for status failures.
 */
package com.mz.game.data.repository

class AppConfigException(message: String) : Exception(message)
