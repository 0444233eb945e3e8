// Stand-in for the app backend's records of the AI market and memory graph: edges between a user's
// memory-graph nodes, the character cards users publish to the character market, and the
// conversations ("drafts") they publish to the draft market. Held in [Db] with the other records.
package com.mz.game.standin

import com.google.gson.JsonArray

/** A relation between two memory-graph nodes of one user. */
class AiEdge(
    var id: String = "", var userId: String = "", var fromId: String = "", var toId: String = "",
    var relation: String = "related",
)

/** A prompt tag as a market card or draft carries it (copied from the author's tag library). */
class AiMarketTag(
    var name: String = "", var description: String = "", var promptContent: String = "", var tagType: String = "CUSTOM",
)

/** What market cards and drafts share: the publish time (seeded as hours ago). */
interface AiMarketItem {
    var agoHours: Double
    var createdAt: Long
    var updatedAt: Long
}

/** A character card in the market: a snapshot of the author's character when published. */
class AiMarketCard(
    var id: String = "", var authorId: String = "", var characterId: String = "", var name: String = "",
    var summary: String = "", var persona: String = "", var greeting: String = "", var avatarUrl: String = "",
    var previewUrl: String = "", var tags: MutableList<AiMarketTag> = mutableListOf(), var category: String = "",
    var imports: Int = 0, override var agoHours: Double = 0.0, override var createdAt: Long = 0, override var updatedAt: Long = 0,
) : AiMarketItem

/** A published conversation: its messages and the character it was held with, for others to continue. */
class AiMarketDraft(
    var id: String = "", var authorId: String = "", var conversationId: String = "", var title: String = "",
    var summary: String = "", var characterName: String = "", var persona: String = "", var greeting: String = "",
    var characterAvatarUrl: String = "", var avatarUrl: String = "", var tags: MutableList<AiMarketTag> = mutableListOf(),
    var messages: JsonArray = JsonArray(), var imports: Int = 0,
    override var agoHours: Double = 0.0, override var createdAt: Long = 0, override var updatedAt: Long = 0,
) : AiMarketItem
