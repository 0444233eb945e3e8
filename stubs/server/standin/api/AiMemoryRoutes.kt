// Stand-in for the app backend's write side of the assistant's cloud memory and memory graph:
// memory entries (upsert, delete) and graph nodes and edges (upsert node, delete node with its edges,
// link two nodes, bulk write where edges may name nodes by id or title, clear the whole graph).
package com.mz.game.standin.api

import com.mz.game.standin.AiEdge
import com.mz.game.standin.AiNode
import com.mz.game.standin.Call
import com.mz.game.standin.Db
import com.mz.game.standin.Router
import com.mz.game.standin.User
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok

/** AiGraphEdgeDto list of [u]'s edges that touch one of [nodeIds]. */
fun Db.aiEdgesView(u: User, nodeIds: Set<String>): List<Map<String, Any?>> =
    aiGraphEdges.filter { it.userId == u.id && (it.fromId in nodeIds || it.toId in nodeIds) }
        .map { obj("id" to it.id, "fromId" to it.fromId, "toId" to it.toId, "relation" to it.relation) }

private fun Call.myNode(id: String): AiNode? = db.aiGraphNodes.firstOrNull { it.id == id && it.userId == me.id }

/** A node of the caller named by [ref]: its id, else its title (case-insensitive). */
private fun Call.nodeByRef(ref: String): AiNode? =
    myNode(ref) ?: db.aiGraphNodes.firstOrNull { it.userId == me.id && it.title.equals(ref.trim(), ignoreCase = true) }

private fun Call.addEdge(from: AiNode, to: AiNode, relation: String): AiEdge {
    val rel = relation.trim().ifBlank { "related" }
    return db.aiGraphEdges.firstOrNull { it.userId == me.id && it.fromId == from.id && it.toId == to.id && it.relation == rel }
        ?: AiEdge(db.nextId("edge"), me.id, from.id, to.id, rel).also { db.aiGraphEdges += it }
}

fun Router.aiMemoryRoutes() {
    put("/api/ai/memory") {
        val content = required("content", "记忆内容")
        val n = str("id")?.takeIf { it.isNotBlank() }?.let { id ->
            db.aiMemory.firstOrNull { it.id == id && it.userId == me.id } ?: fail(404, "记忆不存在")
        } ?: AiNode(id = db.nextId("mem"), userId = me.id).also { db.aiMemory += it }
        n.title = str("title").orEmpty().trim().take(60)
        n.content = content
        n.updatedAt = now
        ok("id" to n.id)
    }

    delete("/api/ai/memory/{id}") {
        val n = db.aiMemory.firstOrNull { it.id == path("id") && it.userId == me.id } ?: fail(404, "记忆不存在")
        db.aiMemory.remove(n)
        ok("id" to n.id)
    }

    put("/api/ai/graph/nodes") {
        val title = str("title").orEmpty().trim()
        val content = str("content").orEmpty()
        if (title.isEmpty() && content.isBlank()) fail(400, "请填写节点标题或内容")
        val n = str("id")?.takeIf { it.isNotBlank() }?.let { myNode(it) ?: fail(404, "节点不存在") }
            ?: AiNode(id = db.nextId("node"), userId = me.id).also { db.aiGraphNodes += it }
        n.title = title.take(60)
        n.content = content
        n.kind = str("kind")?.takeIf { it.isNotBlank() } ?: "fact"
        n.updatedAt = now
        ok("id" to n.id)
    }

    delete("/api/ai/graph/nodes/{id}") {
        val n = myNode(path("id")) ?: fail(404, "节点不存在")
        db.aiGraphNodes.remove(n)
        db.aiGraphEdges.removeAll { it.userId == me.id && (it.fromId == n.id || it.toId == n.id) }
        ok("id" to n.id)
    }

    put("/api/ai/graph/edges") {
        val from = myNode(required("fromId", "起点")) ?: fail(404, "起点节点不存在")
        val to = myNode(required("toId", "终点")) ?: fail(404, "终点节点不存在")
        ok("id" to addEdge(from, to, str("relation").orEmpty()).id)
    }

    // Nodes with an id update that node; without one, a node of the same title is updated (and
    // weighs more), else a new one is made. Edges name their ends by id or by title.
    post("/api/ai/graph/bulk") {
        val nodes = body.getAsJsonArray("nodes")?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }.orEmpty()
        val edges = body.getAsJsonArray("edges")?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }.orEmpty()
        var written = 0
        nodes.forEach { o ->
            val title = o.get("title")?.takeUnless { it.isJsonNull }?.asString.orEmpty().trim()
            val content = o.get("content")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            if (title.isEmpty() && content.isBlank()) return@forEach
            val id = o.get("id")?.takeUnless { it.isJsonNull }?.asString
            val n = id?.let { myNode(it) } ?: title.takeIf { it.isNotEmpty() }?.let { nodeByRef(it) }?.also { it.weight++ }
                ?: AiNode(id = db.nextId("node"), userId = me.id).also { db.aiGraphNodes += it }
            n.title = title.take(60)
            n.content = content
            n.kind = o.get("kind")?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() } ?: "fact"
            n.updatedAt = now
            written++
        }
        var linked = 0
        edges.forEach { o ->
            val from = o.get("from")?.takeUnless { it.isJsonNull }?.asString?.let { nodeByRef(it) } ?: return@forEach
            val to = o.get("to")?.takeUnless { it.isJsonNull }?.asString?.let { nodeByRef(it) } ?: return@forEach
            addEdge(from, to, o.get("relation")?.takeUnless { it.isJsonNull }?.asString.orEmpty())
            linked++
        }
        ok("nodes" to written, "edges" to linked)
    }

    delete("/api/ai/graph") {
        val count = db.aiGraphNodes.count { it.userId == me.id }
        db.aiGraphNodes.removeAll { it.userId == me.id }
        db.aiGraphEdges.removeAll { it.userId == me.id }
        ok("removed" to count)
    }
}
