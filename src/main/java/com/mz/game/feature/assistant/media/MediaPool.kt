package com.mz.game.feature.assistant.media

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 进程内的附件登记处：发送时把本地附件登记成 `mzmedia://` 地址写进消息文字，
 * 真正发给模型前再由 [MediaLinks.expandMessages] 按地址取回文件。
 */
object MediaPool {
    const val SCHEME = "mzmedia://"

    /** 登记在池里的一个文件。 */
    data class Entry(val kind: MediaKind, val file: File, val name: String)

    private val entries = ConcurrentHashMap<String, Entry>()

    fun addImage(file: File, name: String): String = add(MediaKind.IMAGE, file, name)

    fun addAudio(file: File, name: String): String = add(MediaKind.AUDIO, file, name)

    /** 地址对应的文件；未登记或文件已不在时为 null。 */
    fun resolve(url: String): Entry? = entries[url]?.takeIf { it.file.isFile }

    private fun add(kind: MediaKind, file: File, name: String): String {
        val url = SCHEME + kind.name.lowercase() + "/" + UUID.randomUUID()
        entries[url] = Entry(kind, file, name.ifBlank { file.name })
        return url
    }
}
