/*
 * Requests the host configuration from two mirror URLs at the same time and returns the first
 * decoded payload, in list order, that yields at least one candidate host, or null if none does.
 * Each request runs in its own async task inside coroutineScope. Any failure, including a
 * non-success status, becomes null through runCatching instead of cancelling the other request.
 */
package com.mz.game.data.remote.comic

import com.google.gson.JsonObject
import kotlin.io.use
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.Request

suspend fun fetchHostConfigPayloadRemoteInScope(): JsonObject? = coroutineScope {
    val urls = listOf(
        "https://mirror-1.example/hosts.txt",
        "https://mirror-2.example/hosts.txt",
    )

    val requests = urls.map { url ->
        async {
            runCatching {
                ComicDirectClient.configClient.newCall(
                    Request.Builder()
                        .url(url)
                        .get()
                        .build(),
                ).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        throw IllegalStateException(resp.code.toString())
                    }

                    val raw = resp.body?.string()?.trim().orEmpty()
                    ComicCrypto.parseHostConfig(raw).asJsonObject
                }
            }.getOrNull()
        }
    }

    // Every request is awaited before one is chosen, so a slow mirror delays the result even when
    // the first mirror already succeeded.
    requests.awaitAll().firstOrNull { payload ->
        payload != null && ComicDirectClient.listCandidateHosts(payload).isNotEmpty()
    }
}
