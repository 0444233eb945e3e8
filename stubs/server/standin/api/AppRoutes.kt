// Stand-in for the app backend's app-config endpoints: /api/app/status (software switches, version
// rule, announcement, sponsor, attestation without a signing secret, dongman hosts, updatedAt)
// and the home carousel.
package com.mz.game.standin.api

import com.google.gson.JsonObject
import com.mz.game.standin.Router
import com.mz.game.standin.obj
import com.mz.game.standin.ok

/** -1, 0 or 1 as dotted version [a] is older, equal or newer than [b] ("4.00" vs "4.0.1"). */
fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}

fun Router.appRoutes() {
    get("/api/app/status", public = true) {
        val cfg = db.config
        val client = q("clientVersion") ?: "0"
        val required = cfg.version.get("required")?.asString.orEmpty()
        val latest = cfg.version.get("latest")?.asString.orEmpty()
        val version = cfg.version.deepCopy().apply {
            addProperty("forceUpdate", required.isNotBlank() && compareVersions(client, required) < 0)
            addProperty("optionalUpdate", latest.isNotBlank() && compareVersions(client, latest) < 0)
        }
        // Attestation is announced as off and never carries a signing secret, so the app signs nothing.
        val attestation = JsonObject().apply { addProperty("enabled", false) }
        ok(
            "software" to cfg.software, "announcement" to cfg.announcement, "version" to version,
            "attestation" to attestation, "sponsor" to cfg.sponsor, "dongman" to cfg.dongman, "updatedAt" to cfg.updatedAt,
        )
    }

    get("/api/carousel") {
        ok("items" to db.carousel.sortedBy { it.sortOrder }.map {
            obj("id" to it.id, "title" to it.title, "imageUrl" to imageOrNull(it.imageKey).orEmpty(), "content" to it.content,
                "linkUrl" to it.linkUrl, "sortOrder" to it.sortOrder)
        })
    }
}
