/*
 * Loads one comic from the comic2 endpoint, then builds a CopyMangaWorkDetail from the "comic"
 * object, the chapters fetched for its groups and the default group's path word.
 */
package com.mz.game.data.remote.copymanga

internal suspend fun fetchComicDetailBody(pathWord: String): CopyMangaWorkDetail {
    val response = CopyMangaClient.getJson("/api/v3/comic2/$pathWord", mapOf("in_mainland" to "true", "platform" to "3"))
    val results = response.getAsJsonObject("results")
    val comic = results.getAsJsonObject("comic")
    val groups = CopyMangaClient.fetchComicChapters(pathWord, results.getAsJsonObject("groups"))
    // Falls back to "default" when groups, its default entry or path_word is missing.
    val selectedGroup = results.getAsJsonObject("groups")?.getAsJsonObject("default")?.get("path_word")?.asString ?: "default"
    return CopyMangaWorkDetail(
        pathWord = pathWord,
        title = CopyMangaClient.stringOrEmpty(comic!!, "name"),
        coverUrl = CopyMangaClient.stringOrEmpty(comic, "cover"),
        author = CopyMangaClient.authorsJoined(comic),
        brief = CopyMangaClient.stringOrEmpty(comic, "brief"),
        status = comic.getAsJsonObject("status")?.get("display")?.asString ?: "",
        groupPathWord = selectedGroup,
        chapters = groups
    )
}
