// Stand-in for the app backend's AI markets: the character-card market (browse with search,
// category, hot/new sort and "mine", detail, publish a snapshot of one of your characters, edit,
// take down, keyword classification, import as your own character, multipart preview upload) and
// the draft market of published conversations (browse, detail with the transcript, publish one of
// your conversations, rename, take down, import as your own conversation with its character,
// multipart icon upload). Authors edit and take down their own items; admins any.
package com.mz.game.standin.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mz.game.standin.AiCharacter
import com.mz.game.standin.AiConversation
import com.mz.game.standin.AiMarketCard
import com.mz.game.standin.AiMarketDraft
import com.mz.game.standin.AiMarketTag
import com.mz.game.standin.AiTag
import com.mz.game.standin.Call
import com.mz.game.standin.Files
import com.mz.game.standin.Router
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok
import com.mz.game.standin.pageByOffset

/** The market's categories, in the order the app shows them. */
private val CATEGORIES = listOf("助手", "恋爱", "二次元", "搞笑", "故事", "学习", "游戏", "其他")

/** Keywords that put a card in a category; the category with the most hits wins, else 其他. */
private val CATEGORY_WORDS = mapOf(
    "助手" to listOf("助手", "帮你", "帮我", "工具", "效率", "翻译", "写作", "秘书", "规划"),
    "恋爱" to listOf("恋", "爱", "男友", "女友", "约会", "心动", "暧昧", "温柔"),
    "二次元" to listOf("二次元", "动漫", "番", "萌", "魔法少女", "猫娘", "原神", "角色扮演"),
    "搞笑" to listOf("搞笑", "笑话", "段子", "吐槽", "沙雕", "幽默"),
    "故事" to listOf("故事", "冒险", "剧情", "世界观", "小说", "传说", "王国"),
    "学习" to listOf("学习", "老师", "英语", "数学", "考试", "题", "辅导", "单词", "编程"),
    "游戏" to listOf("游戏", "玩家", "副本", "攻略", "跑团", "关卡", "装备"),
)

private fun classify(text: String): String =
    CATEGORY_WORDS.mapValues { (_, words) -> words.count { text.contains(it, ignoreCase = true) } }
        .filterValues { it > 0 }.maxByOrNull { it.value }?.key ?: "其他"

private fun marketTagView(t: AiMarketTag) =
    obj("name" to t.name, "description" to t.description, "promptContent" to t.promptContent, "tagType" to t.tagType)

private fun Call.authorFields(authorId: String): Array<Pair<String, Any?>> {
    val u = db.user(authorId)
    return arrayOf(
        "authorId" to authorId, "authorName" to (u?.nickname?.ifBlank { u.username } ?: "已注销"),
        "authorAvatarUrl" to Files.imageUrl(u?.avatarKey),
    )
}

private fun Call.cardView(c: AiMarketCard) = obj(
    "id" to c.id, "name" to c.name, "summary" to c.summary, "persona" to c.persona, "greeting" to c.greeting,
    "avatarUrl" to c.avatarUrl, "previewUrl" to c.previewUrl, "tags" to c.tags.map(::marketTagView), "category" to c.category,
    *authorFields(c.authorId), "imports" to c.imports, "mine" to (c.authorId == me.id),
    "canEdit" to (c.authorId == me.id || me.admin), "createdAt" to c.createdAt, "updatedAt" to c.updatedAt,
)

/** Text of a stored message: its string content or the text parts of an array. */
private fun messageText(m: JsonObject): String {
    val content = m.get("content") ?: return ""
    if (content.isJsonPrimitive) return content.asString
    if (!content.isJsonArray) return ""
    return content.asJsonArray.mapNotNull { p ->
        p.takeIf { it.isJsonObject }?.asJsonObject?.takeIf { it.get("type")?.asString == "text" }?.get("text")?.asString
    }.joinToString("\n")
}

/** The user and assistant lines of a transcript that carry text. */
private fun lines(messages: JsonArray): List<Pair<String, String>> = messages.mapNotNull { e ->
    val m = e.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
    val role = m.get("role")?.takeUnless { it.isJsonNull }?.asString ?: return@mapNotNull null
    val text = messageText(m).trim()
    if ((role == "user" || role == "assistant") && text.isNotEmpty()) role to text else null
}

private fun Call.draftView(d: AiMarketDraft, previewLines: Int) = lines(d.messages).let { all ->
    obj(
        "id" to d.id, "title" to d.title, "summary" to d.summary,
        "excerpt" to (all.firstOrNull { it.first == "assistant" } ?: all.firstOrNull())?.second?.take(80).orEmpty(),
        "characterName" to d.characterName, "persona" to d.persona, "greeting" to d.greeting,
        "avatarUrl" to d.avatarUrl.ifBlank { d.characterAvatarUrl }, "tags" to d.tags.map(::marketTagView),
        "messageCount" to all.size, "preview" to all.take(previewLines).map { obj("role" to it.first, "content" to it.second) },
        *authorFields(d.authorId), "imports" to d.imports, "mine" to (d.authorId == me.id),
        "createdAt" to d.createdAt, "updatedAt" to d.updatedAt,
    )
}

private fun Call.card(): AiMarketCard = db.aiMarketCards.firstOrNull { it.id == path("id") } ?: fail(404, "角色卡不存在")
private fun Call.draft(): AiMarketDraft = db.aiMarketDrafts.firstOrNull { it.id == path("id") } ?: fail(404, "半成品不存在")
private fun Call.requireAuthor(authorId: String, what: String) {
    if (authorId != me.id && !me.admin) fail(403, "只能管理自己发布的$what")
}

/** The caller's tags for [character], as a card carries them. */
private fun Call.tagsOf(character: AiCharacter?): MutableList<AiMarketTag> =
    character?.tagIds.orEmpty().mapNotNull { id -> db.aiTags.firstOrNull { it.id == id && it.userId == me.id } }
        .map { AiMarketTag(it.name, it.description, it.promptContent, it.tagType) }.toMutableList()

/** Ids of the caller's tags for [tags]: an own tag with the same prompt is reused, else one is made. */
private fun Call.adoptTags(tags: List<AiMarketTag>): MutableList<String> = tags.map { t ->
    db.aiTags.firstOrNull { it.userId == me.id && it.promptContent.trim() == t.promptContent.trim() }?.id
        ?: AiTag(db.nextId("tag"), me.id, t.name, t.description, t.promptContent, t.tagType).also { db.aiTags += it }.id
}.distinct().toMutableList()

private fun Call.newCharacter(name: String, persona: String, greeting: String, avatarUrl: String, tags: List<AiMarketTag>) =
    AiCharacter(
        id = db.nextId("char"), userId = me.id, name = name, persona = persona, greeting = greeting, avatarUrl = avatarUrl,
        tagIds = adoptTags(tags), createdAt = now, updatedAt = now,
    ).also { db.aiCharacters += it }

fun Router.aiMarketRoutes() {
    get("/api/ai/market") {
        val query = q("query")?.lowercase()
        val category = q("category")
        var list = db.aiMarketCards.toList()
        if (q("mine") == "1") list = list.filter { it.authorId == me.id }
        if (category != null) list = list.filter { it.category == category }
        if (query != null) list = list.filter { c ->
            listOf(c.name, c.summary, c.persona, c.category, db.user(c.authorId)?.nickname.orEmpty())
                .plus(c.tags.map { it.name }).any { it.lowercase().contains(query) }
        }
        list = if (q("sort") == "hot") list.sortedWith(compareByDescending<AiMarketCard> { it.imports }.thenByDescending { it.createdAt })
        else list.sortedByDescending { it.createdAt }
        val page = list.pageByOffset(qInt("offset", 0), qInt("limit", 20))
        ok("cards" to page.items.map { cardView(it) }, "hasMore" to page.hasMore, "categories" to CATEGORIES)
    }

    get("/api/ai/market/{id}") { ok("card" to cardView(card())) }

    post("/api/ai/market/classify") {
        val category = classify(listOf(str("name"), str("summary"), str("persona")).joinToString(" ") { it.orEmpty() })
        ok("category" to category, "categories" to CATEGORIES)
    }

    put("/api/ai/market") {
        val character = db.aiCharacters.firstOrNull { it.id == str("characterId") && it.userId == me.id } ?: fail(404, "角色不存在")
        val card = str("id")?.takeIf { it.isNotBlank() }?.let { id ->
            db.aiMarketCards.firstOrNull { it.id == id }?.also { requireAuthor(it.authorId, "角色卡") } ?: fail(404, "角色卡不存在")
        } ?: AiMarketCard(id = db.nextId("card"), authorId = me.id, createdAt = now).also { db.aiMarketCards += it }
        card.characterId = character.id
        card.name = character.name
        card.persona = character.persona
        card.greeting = character.greeting
        card.avatarUrl = character.avatarUrl
        card.tags = tagsOf(character)
        card.summary = str("summary").orEmpty().trim()
        card.category = str("category")?.takeIf { it in CATEGORIES } ?: classify("${card.name} ${card.summary} ${card.persona}")
        card.updatedAt = now
        ok("id" to card.id)
    }

    post("/api/ai/market/{id}/edit") {
        val c = card()
        requireAuthor(c.authorId, "角色卡")
        str("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { c.name = it.take(40) }
        str("summary")?.let { c.summary = it.trim() }
        str("persona")?.takeIf { it.isNotBlank() }?.let { c.persona = it }
        str("greeting")?.let { c.greeting = it }
        str("category")?.takeIf { it in CATEGORIES }?.let { c.category = it }
        c.updatedAt = now
        ok("card" to cardView(c))
    }

    post("/api/ai/market/{id}/import") {
        val c = card()
        val character = newCharacter(c.name, c.persona, c.greeting, c.avatarUrl, c.tags)
        c.imports++
        ok("id" to character.id)
    }

    delete("/api/ai/market/{id}") {
        val c = card()
        requireAuthor(c.authorId, "角色卡")
        db.aiMarketCards.remove(c)
        ok("id" to c.id)
    }

    post("/api/ai/market/{id}/preview") {
        val c = card()
        requireAuthor(c.authorId, "角色卡")
        c.previewUrl = Files.imageUrl(storeImage("ai-market"))
        c.updatedAt = now
        ok("card" to cardView(c))
    }

    get("/api/ai/draft-market") {
        val query = q("query")?.lowercase()
        var list = db.aiMarketDrafts.toList()
        if (q("mine") == "1") list = list.filter { it.authorId == me.id }
        if (query != null) list = list.filter { d ->
            listOf(d.title, d.summary, d.characterName, db.user(d.authorId)?.nickname.orEmpty()).any { it.lowercase().contains(query) }
        }
        list = if (q("sort") == "hot") list.sortedWith(compareByDescending<AiMarketDraft> { it.imports }.thenByDescending { it.createdAt })
        else list.sortedByDescending { it.createdAt }
        val page = list.pageByOffset(qInt("offset", 0), qInt("limit", 20))
        ok("drafts" to page.items.map { draftView(it, 4) }, "hasMore" to page.hasMore)
    }

    get("/api/ai/draft-market/{id}") { ok("draft" to draftView(draft(), 200)) }

    put("/api/ai/draft-market") {
        val conv = db.aiConversations.firstOrNull { it.id == str("conversationId") && it.userId == me.id } ?: fail(404, "对话不存在")
        if (lines(conv.messages).isEmpty()) fail(400, "这段对话还没有内容")
        val character = db.aiCharacters.firstOrNull { it.id == conv.characterId && it.userId == me.id }
        val d = str("id")?.takeIf { it.isNotBlank() }?.let { id ->
            db.aiMarketDrafts.firstOrNull { it.id == id }?.also { requireAuthor(it.authorId, "半成品") } ?: fail(404, "半成品不存在")
        } ?: AiMarketDraft(id = db.nextId("draft"), authorId = me.id, createdAt = now).also { db.aiMarketDrafts += it }
        d.conversationId = conv.id
        d.title = str("title")?.trim()?.takeIf { it.isNotEmpty() }?.take(60) ?: conv.title
        d.summary = str("summary").orEmpty().trim()
        d.messages = conv.messages.deepCopy()
        d.characterName = character?.name.orEmpty()
        d.persona = character?.persona.orEmpty()
        d.greeting = character?.greeting.orEmpty()
        d.characterAvatarUrl = character?.avatarUrl.orEmpty()
        d.tags = tagsOf(character)
        d.updatedAt = now
        ok("id" to d.id)
    }

    post("/api/ai/draft-market/{id}/title") {
        val d = draft()
        requireAuthor(d.authorId, "半成品")
        d.title = required("title", "标题").take(60)
        d.updatedAt = now
        ok("draft" to draftView(d, 4))
    }

    post("/api/ai/draft-market/{id}/import") {
        val d = draft()
        val character = d.characterName.takeIf { it.isNotBlank() }?.let {
            newCharacter(it, d.persona, d.greeting, d.characterAvatarUrl, d.tags)
        }
        val conv = AiConversation(
            id = db.nextId("conv"), userId = me.id, title = d.title, characterId = character?.id.orEmpty(),
            messages = d.messages.deepCopy(), createdAt = now, updatedAt = now,
        )
        db.aiConversations += conv
        d.imports++
        ok("conversationId" to conv.id, "characterId" to character?.id.orEmpty())
    }

    delete("/api/ai/draft-market/{id}") {
        val d = draft()
        requireAuthor(d.authorId, "半成品")
        db.aiMarketDrafts.remove(d)
        ok("id" to d.id)
    }

    post("/api/ai/draft-market/{id}/icon") {
        val d = draft()
        requireAuthor(d.authorId, "半成品")
        d.avatarUrl = Files.imageUrl(storeImage("ai-draft"))
        d.updatedAt = now
        ok("draft" to draftView(d, 4))
    }
}
