// Stand-in for the app backend's assistant workflow sync (/api/ai/workflows): the caller's saved
// workflows (list, upsert by id, delete). The definition is kept as the app sends it.
package com.mz.game.standin.api

import com.google.gson.Gson
import com.mz.game.standin.AiWorkflow
import com.mz.game.standin.Call
import com.mz.game.standin.Router
import com.mz.game.standin.fail
import com.mz.game.standin.obj
import com.mz.game.standin.ok

private fun workflowView(w: AiWorkflow) = obj(
    "id" to w.id, "name" to w.name, "triggerType" to w.triggerType, "definitionJson" to w.definitionJson,
    "enabled" to w.enabled, "createdAt" to w.createdAt, "updatedAt" to w.updatedAt,
)

private fun Call.myWorkflow(): AiWorkflow =
    db.aiWorkflows.firstOrNull { it.id == path("id") && it.userId == me.id } ?: fail(404, "工作流不存在")

fun Router.aiWorkflowRoutes() {
    get("/api/ai/workflows") {
        ok("workflows" to db.aiWorkflows.filter { it.userId == me.id }.sortedByDescending { it.updatedAt }.map(::workflowView))
    }

    put("/api/ai/workflows") {
        val name = str("name")?.trim().orEmpty()
        if (name.isEmpty()) fail(400, "名称不能为空")
        val id = str("id")?.trim().orEmpty().ifEmpty { db.nextId("wf") }
        val w = db.aiWorkflows.firstOrNull { it.id == id && it.userId == me.id }
            ?: AiWorkflow(id = id, userId = me.id, createdAt = now).also { db.aiWorkflows += it }
        w.name = name.take(60)
        w.triggerType = str("triggerType")?.trim().orEmpty().ifEmpty { "manual" }
        w.definitionJson = body.get("definition")?.takeIf { it.isJsonObject }?.let { Gson().toJson(it) } ?: "{}"
        w.enabled = body.get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
        w.updatedAt = now
        ok("id" to w.id)
    }

    delete("/api/ai/workflows/{id}") {
        val w = myWorkflow()
        db.aiWorkflows.remove(w)
        ok("id" to w.id)
    }
}
