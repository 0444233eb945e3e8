/*
 * Keeps a list of assistant workflows in memory, backed by a JSON file in app storage, and syncs
 * it with a remote repository. All reads and writes go through one lock, each change rewrites the
 * whole file, and every read returns a normalized, detached copy, so callers cannot alter the
 * stored list. pullCloud merges remote definitions into the list, and a local entry survives only
 * when its updatedAt is newer. push and pushDelete only call the repository and leave local state
 * alone.
 */
package com.mz.game.feature.assistant.workflow

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.mz.game.data.remote.dto.AiWorkflowDto
import com.mz.game.data.remote.dto.AiWorkflowUpsertRequest
import com.mz.game.data.repository.AiRepository
import java.io.File
import java.util.UUID

class WorkflowStore(context: Context) {
    private val app = context.applicationContext
    private val file = File(app.filesDir, "ai_workflows.json")
    private val gson = Gson()
    private val lock = Any()
    /**
     * loadLocked runs as a field initializer, so it executes inside the constructor without taking
     * the lock.
     */
    private var items: MutableList<AssistantWorkflow> = loadLocked()

    fun all(): List<AssistantWorkflow> = synchronized(lock) { items.map { copyOf(it) } }

    fun get(id: String): AssistantWorkflow? =
        synchronized(lock) { items.firstOrNull { it.id == id }?.let { copyOf(it) } }

    /**
     * 按名称精确查找（忽略大小写），找不到返回 null。
     */
    fun findByName(name: String): AssistantWorkflow? {
        // Only the query is trimmed, so a stored name with surrounding spaces never matches.
        val target = name.trim()
        if (target.isBlank()) return null
        return synchronized(lock) {
            items.firstOrNull { it.name.equals(target, ignoreCase = true) }?.let { copyOf(it) }
        }
    }

    /**
     * A null triggerType matches every type, so only the enabled flag filters.
     */
    fun enabled(triggerType: String? = null): List<AssistantWorkflow> = synchronized(lock) {
        items
            .filter { it.enabled && (triggerType == null || it.triggerType == triggerType) }
            .map { copyOf(it) }
    }

    /**
     * A blank id gets a random UUID, and a createdAt of 0 or below becomes now, while updatedAt is
     * always set to now. The maps and node configs are copied, so later edits to the caller's
     * object do not reach the stored one.
     */
    fun upsert(workflow: AssistantWorkflow): AssistantWorkflow {
        val now = System.currentTimeMillis()
        val normalized = workflow.copy(
            id = workflow.id.ifBlank { UUID.randomUUID().toString() },
            createdAt = if (workflow.createdAt > 0) workflow.createdAt else now,
            updatedAt = now,
            triggerConfig = workflow.triggerConfig.toMutableMap(),
            nodes = workflow.nodes.map { it.copy(config = it.config.toMutableMap()) }.toMutableList(),
        )
        return synchronized(lock) {
            val idx = items.indexOfFirst { it.id == normalized.id }
            // An existing id is replaced in place, keeping list order, and a new id is appended at
            // the end.
            if (idx >= 0) items[idx] = normalized else items.add(normalized)
            persistLocked()
            normalized
        }
    }

    fun delete(id: String) {
        synchronized(lock) {
            items.removeAll { it.id == id }
            persistLocked()
        }
    }

    /**
     * An unknown id returns without writing the file. Keeping updatedAt unchanged means a run
     * alone never lets the local copy beat a remote one in pullCloud.
     */
    fun markRun(id: String, status: String) {
        synchronized(lock) {
            val idx = items.indexOfFirst { it.id == id }
            if (idx < 0) return
            val current = items[idx]
            items[idx] = current.copy(
                lastRunAt = System.currentTimeMillis(),
                lastStatus = status,
                runCount = current.runCount + 1,
                updatedAt = current.updatedAt,
            )
            persistLocked()
        }
    }

    suspend fun pullCloud(repository: AiRepository) {
        // A failed or empty fetch returns early, leaving the list and file untouched. Items
        // missing remotely are never removed locally.
        val remote = repository.listWorkflows().getOrNull().orEmpty()
        if (remote.isEmpty()) return
        synchronized(lock) {
            remote.forEach { dto ->
                val workflow = fromDto(dto) ?: return@forEach
                val existing = items.firstOrNull { it.id == workflow.id }
                // Ties go to the remote copy: with both updatedAt at 1000, the remote workflow
                // replaces the local one. Merged items are stored without normalize, and copyOf
                // and loadLocked normalize them later.
                if (existing == null || workflow.updatedAt >= existing.updatedAt) {
                    val idx = items.indexOfFirst { it.id == workflow.id }
                    if (idx >= 0) items[idx] = workflow else items.add(workflow)
                }
            }
            persistLocked()
        }
    }

    suspend fun push(repository: AiRepository, workflow: AssistantWorkflow) {
        // The whole workflow is serialized under the key "json", which is the first shape fromDto
        // checks when reading it back.
        repository.upsertWorkflow(
            AiWorkflowUpsertRequest(
                id = workflow.id,
                name = workflow.name,
                triggerType = workflow.triggerType,
                definition = mapOf("json" to gson.toJson(workflow)),
                enabled = workflow.enabled,
            )
        )
    }

    suspend fun pushDelete(repository: AiRepository, id: String) {
        repository.deleteWorkflow(id)
    }

    /**
     * Any read or parse failure yields an empty list; the unreadable file is first copied aside, so
     * the next persist's overwrite of the file does not lose its contents.
     */
    private fun loadLocked(): MutableList<AssistantWorkflow> {
        if (!file.exists()) return mutableListOf()
        return runCatching {
            val type = object : TypeToken<List<AssistantWorkflow>>() {}.type
            val list: List<AssistantWorkflow> =
                gson.fromJson<List<AssistantWorkflow>?>(file.readText(), type).orEmpty()
            list.map { normalize(it) }.toMutableList()
        }.getOrElse {
            // A failure while copying the backup is swallowed as well.
            runCatching {
                file.copyTo(File(app.filesDir, "ai_workflows.${System.currentTimeMillis()}.bak"), overwrite = true)
            }
            mutableListOf()
        }
    }

    /**
     * Called only from inside synchronized(lock) blocks in this class.
     */
    private fun persistLocked() {
        file.parentFile?.mkdirs()
        file.writeText(gson.toJson(items))
    }

    private fun fromDto(dto: AiWorkflowDto): AssistantWorkflow? {
        val raw = dto.definitionJson.trim()
        // A definition of exactly "{}" counts as empty and falls through to the basic dto fields.
        if (raw.isNotBlank() && raw != "{}") {
            // 只有 prompt / steps 的定义：恢复为仅带 prompt 的工作流；解析失败则按 dto 基本字段构建。
            runCatching {
                val obj = JsonParser.parseString(raw).asJsonObject
                // The "json" wrapper written by push is checked first, then a bare serialized
                // workflow recognized by having both id and triggerType.
                if (obj.has("json")) {
                    return gson.fromJson(obj["json"].asString, AssistantWorkflow::class.java)
                }
                if (obj.has("id") && obj.has("triggerType")) {
                    return gson.fromJson(obj, AssistantWorkflow::class.java)
                }
                // When prompt is missing or empty, steps is used, and with neither the prompt is
                // "".
                val prompt = obj.str("prompt").ifBlank { obj.str("steps") }
                return AssistantWorkflow(
                    id = dto.id.ifBlank { UUID.randomUUID().toString() },
                    name = dto.name,
                    enabled = dto.enabled,
                    triggerType = dto.triggerType.ifBlank { "manual" },
                    prompt = prompt,
                    createdAt = dto.createdAt,
                    updatedAt = dto.updatedAt,
                )
            }
        }
        // A dto with neither id nor name is dropped, and pullCloud skips it.
        if (dto.id.isBlank() && dto.name.isBlank()) return null
        return AssistantWorkflow(
            id = dto.id.ifBlank { UUID.randomUUID().toString() },
            name = dto.name,
            enabled = dto.enabled,
            triggerType = dto.triggerType.ifBlank { "manual" },
            createdAt = dto.createdAt,
            updatedAt = dto.updatedAt,
        )
    }

    /**
     * A missing key, a JSON null or a non-primitive value all give "", because the thrown
     * exception is caught.
     */
    private fun JsonObject.str(key: String): String =
        runCatching { get(key)?.asString.orEmpty() }.getOrDefault("")

    /**
     * Returns a copy whose triggerConfig and node config maps are new, so callers that edit them
     * do not change items.
     */
    private fun copyOf(workflow: AssistantWorkflow): AssistantWorkflow {
        val normalized = normalize(workflow)
        return normalized.copy(
            triggerConfig = normalized.triggerConfig.toMutableMap(),
            nodes = normalized.nodes.map { it.copy(config = it.config.toMutableMap()) }.toMutableList(),
        )
    }

    /**
     * Gson leaves fields absent from the JSON unset, ignoring Kotlin defaults, and by default it
     * omits null fields when serializing. This round trip therefore fills missing nodes,
     * triggerConfig, the three string fields and directMessage with empty values.
     */
    private fun normalize(workflow: AssistantWorkflow): AssistantWorkflow {
        val root = gson.toJsonTree(workflow).asJsonObject
        if (!root.has("nodes") || root["nodes"].isJsonNull) root.add("nodes", JsonArray())
        if (!root.has("triggerConfig") || root["triggerConfig"].isJsonNull) root.add("triggerConfig", JsonObject())
        listOf("conversationId", "conversationTitle", "characterId").forEach { key ->
            if (!root.has(key) || root[key].isJsonNull) root.addProperty(key, "")
        }
        if (!root.has("directMessage") || root["directMessage"].isJsonNull) root.addProperty("directMessage", false)
        return gson.fromJson(root, AssistantWorkflow::class.java)
    }
}
