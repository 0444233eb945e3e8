/*
 * Converts download mirror lists to and from a JSON string using the shared Gson on
 * RetrofitClient, and turns the mirror DTOs from a prepare response into DownloadMirror values.
 * Both input paths apply one normalization: the url is trimmed and blank urls are dropped, a
 * missing id falls back to the url, and thread counts default to 8, clamped to 1..32. An empty
 * list encodes to an empty string, and a blank string decodes to an empty list, so the empty case
 * round-trips.
 */
package com.mz.game.download

import com.google.gson.reflect.TypeToken
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.dto.DownloadMirrorDto

object DownloadMirrorCodec {
    /**
     * Captures the generic List<DownloadMirrorDto> type, which Gson cannot get from a plain class
     * literal.
     */
    private val listType = object : TypeToken<List<DownloadMirrorDto>>() {}.type

    fun encode(mirrors: List<DownloadMirror>): String {
        if (mirrors.isEmpty()) return ""
        val dtos = mirrors.map { DownloadMirrorDto(id = it.id, url = it.url, maxThreads = it.maxThreads) }
        return RetrofitClient.gson.toJson(dtos)
    }

    fun decode(raw: String): List<DownloadMirror> {
        if (raw.isBlank()) return emptyList()
        // Any exception during parsing or mapping, such as malformed JSON, yields an empty list
        // instead of propagating.
        return runCatching {
            RetrofitClient.gson.fromJson<List<DownloadMirrorDto>>(raw, listType)
                .mapNotNull { dto ->
                    val u = dto.url?.trim().orEmpty()
                    if (u.isBlank()) return@mapNotNull null
                    // 缺少 id 时以 url 作为镜像标识
                    val mid = dto.id?.trim().takeIf { !it.isNullOrBlank() } ?: u
                    // Example: a null value gives 8, 0 gives 1, and 64 gives 32.
                    val threads = (dto.maxThreads ?: 8).coerceIn(1, 32)
                    DownloadMirror(id = mid, url = u, maxThreads = threads)
                }
        }.getOrDefault(emptyList())
    }

    /**
     * Unlike decode, this does no JSON parsing and has no exception guard; a null list gives an
     * empty result.
     */
    fun fromPrepare(mirrors: List<DownloadMirrorDto>?): List<DownloadMirror> {
        return mirrors.orEmpty().mapNotNull { dto ->
            val u = dto.url?.trim().orEmpty()
            if (u.isBlank()) return@mapNotNull null
            val mid = dto.id?.trim().takeIf { !it.isNullOrBlank() } ?: u
            val threads = (dto.maxThreads ?: 8).coerceIn(1, 32)
            DownloadMirror(id = mid, url = u, maxThreads = threads)
        }
    }
}
