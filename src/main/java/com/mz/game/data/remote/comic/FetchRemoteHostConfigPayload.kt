/*
 * Passes straight through to ComicDirectClient.fetchHostConfigPayloadRemote and adds no timeout of
 * its own.
 */
package com.mz.game.data.remote.comic

import com.google.gson.JsonObject

suspend fun fetchRemoteHostConfigWithTimeout(): JsonObject? {
    return ComicDirectClient.fetchHostConfigPayloadRemote()
}
