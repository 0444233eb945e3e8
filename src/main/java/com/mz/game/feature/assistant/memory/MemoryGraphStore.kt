/*
 * Wraps the AiRepository graph calls as a memory store and turns server node and edge lists into
 * text for prompts or tools. search, dump, nodes and recallBlock all read through listGraph. On
 * failure they return an error message, an empty list or an empty string instead of throwing.
 * upsertNode, link, delete and clear rethrow failures through getOrThrow, and writeBulk reports
 * success as a Boolean. The class holds no state between calls apart from the repository.
 */
package com.mz.game.feature.assistant.memory

import com.mz.game.data.remote.dto.AiGraphBulkEdge
import com.mz.game.data.remote.dto.AiGraphBulkNode
import com.mz.game.data.remote.dto.AiGraphBulkRequest
import com.mz.game.data.remote.dto.AiGraphEdgeRequest
import com.mz.game.data.remote.dto.AiGraphNodeDto
import com.mz.game.data.remote.dto.AiGraphNodeUpsertRequest
import com.mz.game.data.repository.AiRepository

/**
 * 服务端知识图谱（作为「记忆」使用）—— node + edge 图谱。
 *
 * ◆ search：按 query 在服务端检索节点并附上相关边
 * ◆ recallBlock：把与 query 相关的节点压缩成一段短文本
 */
class MemoryGraphStore(private val repository: AiRepository = AiRepository()) {

    suspend fun search(query: String): String {
        val resp = repository.listGraph(query, limit = 20).getOrElse { return "图谱读取失败：${it.message}" }
        // A blank query that returns no nodes means the whole graph is empty; a non-blank one
        // means only that nothing matched.
        if (resp.nodes.isEmpty()) return if (query.isBlank()) "图谱为空" else "没有匹配节点"
        val edges = resp.edges
        // Each node's block lists every returned edge touching it, so an edge between two returned
        // nodes appears under both of them.
        return resp.nodes.joinToString("\n\n") { n ->
            val neighbours = edges.filter { it.fromId == n.id || it.toId == n.id }
                .joinToString("; ") { e ->
                    val themId = if (e.fromId == n.id) e.toId else e.fromId
                    // The neighbour's title is shown only if that node is in this page of at most
                    // 20 results; otherwise its id is cut to 8 characters.
                    val other = resp.nodes.find { it.id == themId }?.title ?: themId.take(8)
                    "${e.relation} -> $other"
                }
            buildString {
                append(n.id.take(8))
                append(' ')
                append(n.title)
                append('\n')
                append(n.content.take(400))
                if (neighbours.isNotBlank()) append("\n关系: $neighbours")
            }
        }
    }

    suspend fun dump(): String {
        // Lists up to 200 nodes with their content cut to 80 characters, then every returned edge
        // as a pair of shortened ids.
        val resp = repository.listGraph(query = null, limit = 200).getOrElse { return "图谱读取失败：${it.message}" }
        if (resp.nodes.isEmpty()) return "图谱为空"
        return buildString {
            resp.nodes.forEach { n ->
                append("- ${n.id.take(8)} ${n.title}: ${n.content.take(80)}")
                append('\n')
            }
            if (resp.edges.isNotEmpty()) {
                append("边：").append('\n')
                resp.edges.forEach { e ->
                    append("${e.fromId.take(8)} -${e.relation}-> ${e.toId.take(8)}")
                    append('\n')
                }
            }
        }
    }

    suspend fun upsertNode(title: String, content: String, id: String? = null, kind: String = "fact"): String {
        // Returns the server's string result, and throws if the request failed.
        return repository.upsertGraphNode(
            AiGraphNodeUpsertRequest(id = id, title = title, content = content, kind = kind)
        ).getOrThrow()
    }

    suspend fun link(fromId: String, toId: String, relation: String) {
        repository.linkGraphNodes(AiGraphEdgeRequest(fromId, toId, relation)).getOrThrow()
    }

    suspend fun delete(id: String) {
        repository.deleteGraphNode(id).getOrThrow()
    }

    suspend fun clear() {
        repository.clearGraph().getOrThrow()
    }

    /**
     * 拉出节点（最多 limit 个）。失败返回空列表。
     */
    suspend fun nodes(limit: Int = 200): List<AiGraphNodeDto> {
        // A failed request looks the same to the caller as an empty graph.
        val resp = repository.listGraph(query = null, limit = limit).getOrNull() ?: return emptyList()
        return resp.nodes
    }

    /**
     * 批量写入节点和边；两者都为空时不发请求，返回 false。
     */
    suspend fun writeBulk(nodes: List<AiGraphBulkNode>, edges: List<AiGraphBulkEdge>): Boolean {
        if (nodes.isEmpty() && edges.isEmpty()) return false
        return repository.bulkGraph(AiGraphBulkRequest(nodes, edges)).isSuccess
    }

    /**
     * 把与 query 相关的图谱节点（最多 limit 个）压缩成短文本（不超过 budget 个字符）。
     * query 为空、请求失败或没有节点时返回空串。
     */
    suspend fun recallBlock(query: String, limit: Int = 4, budget: Int = 600): String {
        if (query.isBlank()) return ""
        val resp = repository.listGraph(query, limit = limit).getOrNull() ?: return ""
        if (resp.nodes.isEmpty()) return ""
        val sb = StringBuilder("【图谱记忆】\n")
        for (n in resp.nodes) {
            val line = "- ${n.title.ifBlank { "记忆" }}：${n.content.replace('\n', ' ').take(120)}\n"
            // Each line costs 2 + title + 1 + up to 120 + 1 characters, and the header costs 7.
            // With the default budget of 600, four lines of 124 characters each take 503 in total
            // and all fit. Stopping at the first line that overflows also drops any shorter lines
            // after it.
            if (sb.length + line.length > budget) break
            sb.append(line)
        }
        // If no line fits, only the header is returned rather than an empty string; trim removes
        // the final newline.
        return sb.toString().trim()
    }
}
