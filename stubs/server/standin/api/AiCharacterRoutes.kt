// Stand-in for the app backend's write side of the assistant's characters and prompt tags:
// create/update (PUT on the collection, id in the body), delete, and the multipart avatar upload.
// Every record belongs to the caller; another user's id answers 404.
package com.mz.game.standin.api

import com.mz.game.standin.AiCharacter
import com.mz.game.standin.AiTag
import com.mz.game.standin.Call
import com.mz.game.standin.Db
import com.mz.game.standin.Files
import com.mz.game.standin.Router
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok

/** AiPromptTagDto of [t]. */
internal fun tagView(t: AiTag) =
    obj("id" to t.id, "name" to t.name, "description" to t.description, "promptContent" to t.promptContent, "tagType" to t.tagType)

/** AiCharacterDto of [c], its tags resolved from the owner's library. */
internal fun Db.characterView(c: AiCharacter) = obj(
    "id" to c.id, "name" to c.name, "persona" to c.persona, "greeting" to c.greeting, "avatarUrl" to c.avatarUrl,
    "isActive" to c.isActive, "replacePrompt" to c.replacePrompt,
    "tags" to c.tagIds.mapNotNull { id -> aiTags.firstOrNull { it.id == id && it.userId == c.userId } }.map(::tagView),
    "createdAt" to c.createdAt, "updatedAt" to c.updatedAt,
)

private fun Call.myCharacter(id: String): AiCharacter =
    db.aiCharacters.firstOrNull { it.id == id && it.userId == me.id } ?: fail(404, "角色不存在")

fun Router.aiCharacterRoutes() {
    put("/api/ai/characters") {
        val name = required("name", "角色名称").take(40)
        val tagIds = strings("tagIds").filter { id -> db.aiTags.any { it.id == id && it.userId == me.id } }.distinct()
        val c = str("id")?.takeIf { it.isNotBlank() }?.let { myCharacter(it) }
            ?: AiCharacter(id = db.nextId("char"), userId = me.id, createdAt = now).also { db.aiCharacters += it }
        c.name = name
        c.persona = str("persona").orEmpty()
        c.greeting = str("greeting").orEmpty()
        c.isActive = bool("isActive") ?: c.isActive
        c.replacePrompt = bool("replacePrompt") ?: true
        c.tagIds = tagIds.toMutableList()
        c.updatedAt = now
        ok("id" to c.id)
    }

    delete("/api/ai/characters/{id}") {
        val c = myCharacter(path("id"))
        db.aiCharacters.remove(c)
        ok("id" to c.id)
    }

    post("/api/ai/characters/{id}/avatar") {
        val c = myCharacter(path("id"))
        c.avatarUrl = Files.imageUrl(storeImage("ai-avatar"))
        c.updatedAt = now
        ok("character" to db.characterView(c))
    }

    put("/api/ai/tags") {
        val name = required("name", "标签名称").take(30)
        val content = required("promptContent", "标签提示词")
        val t = str("id")?.takeIf { it.isNotBlank() }?.let { id ->
            db.aiTags.firstOrNull { it.id == id && it.userId == me.id } ?: fail(404, "标签不存在")
        } ?: AiTag(id = db.nextId("tag"), userId = me.id).also { db.aiTags += it }
        t.name = name
        t.description = str("description").orEmpty()
        t.promptContent = content
        t.tagType = str("tagType")?.takeIf { it.isNotBlank() } ?: "CUSTOM"
        ok("id" to t.id)
    }

    delete("/api/ai/tags/{id}") {
        val t = db.aiTags.firstOrNull { it.id == path("id") && it.userId == me.id } ?: fail(404, "标签不存在")
        db.aiTags.remove(t)
        // Characters that wore the tag drop it.
        db.aiCharacters.filter { it.userId == me.id }.forEach { it.tagIds.remove(t.id) }
        ok("id" to t.id)
    }
}
