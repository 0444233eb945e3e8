/*
 * Builds a comic work detail from the remote "album" response, with the fetched setting used only
 * for the cover URL. The id comes from the response with albumId as its default, and that id keys
 * the cover and the fallback chapter.
 */
package com.mz.game.data.remote.comic

import com.mz.game.data.remote.dto.ComicChapterDto
import com.mz.game.data.remote.dto.ComicWorkDetailDto

suspend fun fetchWorkDetailOnIo(albumId: Long): ComicWorkDetailDto {
    // The setting is fetched before the album request, so the cover URL can be built from it.
    val setting = ComicDirectClient.fetchSetting()
    val json = ComicDirectClient.fetchComicJson("album", mapOf("id" to albumId))
    val obj = json.asJsonObject
    val series = ComicDirectClient.getAsJsonArrayOrEmpty(obj, "series")
    val comicId = ComicDirectClient.getLongOrDefault(obj, "id", albumId)
    // Each series element must be a JSON object, because Gson's asJsonObject throws on any other
    // element.
    val chapters = series.map { element ->
        val c = element.asJsonObject
        ComicChapterDto(
            id = ComicDirectClient.getLongOrDefault(c, "id"),
            sort = ComicDirectClient.getIntOrDefault(c, "sort"),
            name = ComicDirectClient.getStringOrEmpty(c, "name"),
        )
    }
    val title = ComicDirectClient.getStringOrEmpty(obj, "name")
    val authors = ComicDirectClient.getAsJsonArrayOrEmpty(obj, "author")
        .map(ComicDirectClient::asStringOrEmpty)
        .filter { it.isNotBlank() }
    // Tags may arrive as objects carrying a name or as bare strings, and blank results from either
    // shape are dropped.
    val tags = ComicDirectClient.getAsJsonArrayOrEmpty(obj, "tags")
        .map { el ->
            if (el.isJsonObject) ComicDirectClient.getStringOrEmpty(el.asJsonObject, "name")
            else ComicDirectClient.asStringOrEmpty(el)
        }
        .filter { it.isNotBlank() }
    val desc = ComicDirectClient.getStringOrEmpty(obj, "description")
    val likes = ComicDirectClient.getIntOrDefault(obj, "likes")
    val views = ComicDirectClient.getIntOrDefault(obj, "total_views")
    val cover = ComicDirectClient.buildCoverUrl(setting, comicId, obj.get("update_at"))
    val updateAt = ComicDirectClient.getStringOrEmpty(obj, "update_at")
    return ComicWorkDetailDto(
        id = comicId,
        title = title,
        author = authors,
        tags = tags,
        description = desc,
        likes = likes,
        views = views,
        coverUrl = cover,
        updatedAt = updateAt,
        // A work without series is treated as a single chapter keyed by the work id.
        chapters = chapters.ifEmpty { listOf(ComicChapterDto(id = comicId, sort = 1, name = "")) },
    )
}
