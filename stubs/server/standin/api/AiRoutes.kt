// Stand-in for the app backend's AI REST endpoints (/api/ai/*) the assistant's chat path calls:
// service status with the caller's credit, the credit details (balance, policy, recent charges),
// the caller's saved conversations (list, create, read, save, delete), and the read side of the
// caller's characters, prompt tags, cloud memory and memory graph.
package com.mz.game.standin.api

import com.google.gson.JsonArray
import com.mz.game.standin.AiConversation
import com.mz.game.standin.AiNode
import com.mz.game.standin.Call
import com.mz.game.standin.Db
import com.mz.game.standin.Router
import com.mz.game.standin.User
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok

/** AiCreditDto of [u]. */
fun Db.aiCreditView(u: User): Map<String, Any?> {
    val w = aiWallet(u)
    return obj(
        "unlimited" to false, "balance" to w.balance, "grant" to w.grant, "topup" to w.topup,
        "spentTotal" to w.spent, "tier" to if (u.isMember()) "member" else "user", "resetAt" to w.resetAt,
    )
}

/** Model calls [u] made since local midnight. */
fun Db.aiCallsToday(u: User, now: Long): Int {
    val day = java.util.Calendar.getInstance().apply {
        timeInMillis = now
        set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
    }.timeInMillis
    return aiUsage.count { it.userId == u.id && it.createdAt >= day }
}

private fun conversationView(c: AiConversation) = obj(
    "id" to c.id, "title" to c.title, "messages" to c.messages, "characterId" to c.characterId,
    "createdAt" to c.createdAt, "updatedAt" to c.updatedAt,
)

private fun summaryView(c: AiConversation) = obj(
    "id" to c.id, "title" to c.title, "characterId" to c.characterId, "createdAt" to c.createdAt, "updatedAt" to c.updatedAt,
)

private fun nodeView(n: AiNode) = obj(
    "id" to n.id, "title" to n.title, "content" to n.content, "kind" to n.kind, "weight" to n.weight, "updatedAt" to n.updatedAt,
)

private fun Call.myConversation(): AiConversation =
    db.aiConversations.firstOrNull { it.id == path("id") && it.userId == me.id } ?: fail(404, "对话不存在")

private fun Call.messagesOrNull(): JsonArray? = body.get("messages")?.takeIf { it.isJsonArray }?.asJsonArray

fun Router.aiRoutes() {
    get("/api/ai/status") {
        val cfg = db.config.ai
        val limit = if (me.isMember()) cfg.memberDailyLimit else cfg.dailyLimit
        ok(
            "ai" to obj(
                "enabled" to true, "memberOnly" to false, "dailyLimit" to cfg.dailyLimit,
                "memberDailyLimit" to cfg.memberDailyLimit, "model" to cfg.model, "systemPrompt" to cfg.systemPrompt,
                "configured" to true, "remaining" to (limit - db.aiCallsToday(me, now)).coerceAtLeast(0),
                "member" to me.isMember(), "supportsVision" to false, "supportsAudio" to false,
                "credit" to db.aiCreditView(me),
            ),
        )
    }

    get("/api/ai/credit") {
        val cfg = db.config.ai
        ok(
            "credit" to db.aiCreditView(me),
            "policy" to obj("markup" to cfg.markup, "userMonth" to cfg.userMonth, "memberWeek" to cfg.memberWeek, "singleCap" to cfg.singleCap),
            "usage" to db.aiUsage.filter { it.userId == me.id }.sortedByDescending { it.createdAt }.take(50).map { u ->
                obj(
                    "model" to u.model, "peak" to false, "inputTokens" to u.inputTokens, "cachedTokens" to 0,
                    "outputTokens" to u.outputTokens, "charged" to u.charged, "estimated" to true, "createdAt" to u.createdAt,
                )
            },
        )
    }

    get("/api/ai/conversations") {
        ok("conversations" to db.aiConversations.filter { it.userId == me.id }.sortedByDescending { it.updatedAt }.map(::summaryView))
    }

    post("/api/ai/conversations") {
        val c = AiConversation(
            id = db.nextId("conv"), userId = me.id, title = str("title")?.trim().orEmpty().ifBlank { "新对话" }.take(60),
            characterId = str("characterId").orEmpty(), messages = messagesOrNull() ?: JsonArray(),
            createdAt = now, updatedAt = now,
        )
        db.aiConversations += c
        ok("conversation" to conversationView(c))
    }

    get("/api/ai/conversations/{id}") { ok("conversation" to conversationView(myConversation())) }

    put("/api/ai/conversations/{id}") {
        val c = myConversation()
        str("title")?.trim()?.takeIf { it.isNotEmpty() }?.let { c.title = it.take(60) }
        str("characterId")?.let { c.characterId = it }
        messagesOrNull()?.let { c.messages = it }
        c.updatedAt = now
        ok("id" to c.id)
    }

    delete("/api/ai/conversations/{id}") {
        val c = myConversation()
        db.aiConversations.remove(c)
        ok("id" to c.id)
    }

    get("/api/ai/characters") {
        ok(
            "characters" to db.aiCharacters.filter { it.userId == me.id }.map { c ->
                obj(
                    "id" to c.id, "name" to c.name, "persona" to c.persona, "greeting" to c.greeting, "avatarUrl" to c.avatarUrl,
                    "isActive" to c.isActive, "replacePrompt" to c.replacePrompt,
                    "tags" to db.aiTags.filter { it.id in c.tagIds }.map { t ->
                        obj("id" to t.id, "name" to t.name, "description" to t.description, "promptContent" to t.promptContent, "tagType" to t.tagType)
                    },
                    "createdAt" to c.createdAt, "updatedAt" to c.updatedAt,
                )
            },
        )
    }

    get("/api/ai/tags") {
        ok(
            "tags" to db.aiTags.filter { it.userId == me.id }.map { t ->
                obj("id" to t.id, "name" to t.name, "description" to t.description, "promptContent" to t.promptContent, "tagType" to t.tagType)
            },
        )
    }

    get("/api/ai/memory") {
        ok("nodes" to db.aiMemory.filter { it.userId == me.id }.sortedByDescending { it.updatedAt }.map(::nodeView))
    }

    get("/api/ai/graph") {
        val query = q("query")?.lowercase()
        val mine = db.aiGraphNodes.filter { it.userId == me.id }
        // A node matches when its title or content contains the query, or the query names its title.
        val hits = if (query == null) mine else mine.filter { n ->
            n.title.lowercase().let { t -> t.isNotBlank() && (query.contains(t) || t.contains(query)) } ||
                n.content.lowercase().contains(query)
        }
        val page = hits.sortedByDescending { it.weight }.take(qInt("limit", 50).coerceIn(1, 200))
        ok("nodes" to page.map(::nodeView), "edges" to db.aiEdgesView(me, page.map { it.id }.toSet()))
    }
}
