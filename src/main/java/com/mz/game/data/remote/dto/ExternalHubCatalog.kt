/*
 * Merges the hub list from the server with two built-in hubs, keyed by the comic and lugu ids. It
 * returns comic first, lugu second, then the other hubs in server order. Server entries are
 * deduplicated by trimmed id, and fallbacks fill in either id the server leaves out.
 */
package com.mz.game.data.remote.dto

/**
 * 合并远程 hub 列表与客户端固定展示（禁漫 / 麓谷社区 排在最前）。
 */
object ExternalHubCatalog {

    const val HUB_COMIC = "comic"
    const val HUB_LUGU = "lugu"

    private val comicSortOptions = listOf(
        ExternalSortOptionDto("", "最新"),
        ExternalSortOptionDto("mv", "最多观看"),
        ExternalSortOptionDto("mp", "最多图片"),
        ExternalSortOptionDto("tf", "最多爱心")
    )

    private val fallbackComicHub = ExternalHubDto(
        id = HUB_COMIC,
        label = "禁漫",
        hubType = "comic",
        sortOptions = comicSortOptions,
        assetReferer = null
    )

    /** 服务器未返回 lugu hub 时使用 */
    private val fallbackLuguHub = ExternalHubDto(
        id = HUB_LUGU,
        label = "麓谷社区",
        hubType = "tutorial",
        sortOptions = emptyList(),
        assetReferer = null
    )

    fun getFallbackComicHub(): ExternalHubDto = fallbackComicHub

    fun merge(serverHubs: List<ExternalHubDto>): List<ExternalHubDto> {
        val byId = linkedMapOf<String, ExternalHubDto>()
        for (hub in serverHubs) {
            val id = hub.id.trim()
            if (id.isBlank()) continue
            // A repeated id replaces the earlier hub but keeps the first one's position in the
            // linked map, and blank ids are dropped.
            byId[id] = hub.copy(id = id)
        }
        val lugu = byId[HUB_LUGU] ?: fallbackLuguHub
        // Even a server-sent lugu hub is rewritten here, losing its sort options and referer.
        byId[HUB_LUGU] = asTutorialHub(lugu)
        if (!byId.containsKey(HUB_COMIC)) {
            byId[HUB_COMIC] = fallbackComicHub
        }
        val ordered = mutableListOf<ExternalHubDto>()
        byId[HUB_COMIC]?.let { ordered.add(it) }
        byId[HUB_LUGU]?.let { ordered.add(it) }
        for (hub in byId.values) {
            // Example: server hubs [x, comic, y] become [comic, lugu, x, y], with lugu taken from
            // the fallback.
            if (hub.id !in setOf(HUB_LUGU, HUB_COMIC)) {
                ordered.add(hub)
            }
        }
        return ordered
    }

    private fun asTutorialHub(hub: ExternalHubDto): ExternalHubDto {
        val label = hub.label.ifBlank { "麓谷社区" }
        return hub.copy(
            label = label,
            hubType = "tutorial",
            sortOptions = emptyList(),
            assetReferer = null
        )
    }
}
