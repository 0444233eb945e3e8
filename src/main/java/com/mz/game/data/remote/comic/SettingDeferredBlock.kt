/*
 * Exposes the client's setting fetch as a standalone suspend function.
 */
package com.mz.game.data.remote.comic

internal suspend fun settingDeferredBlock(): ComicDirectClient.ComicSetting {
    return ComicDirectClient.fetchSetting()
}
