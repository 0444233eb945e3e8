/*
 * Runs shell commands and SFTP file operations on a remote host, logging in with a user name and
 * password. Each public call opens a fresh session through withSession, which connects, runs the
 * block and disconnects in a finally block. withSftp opens an SFTP channel inside that session and
 * closes it the same way. Only the constructor's credentials are kept between calls, and each
 * result is cut to a fixed character cap.
 */
package com.mz.game.feature.assistant.workspace

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.ByteArrayOutputStream
import java.util.Properties
import java.util.Vector

class SshWorkspace(
    private val host: String,
    private val port: Int,
    private val user: String,
    private val password: String
) {
    /**
     * Stderr is gathered into a buffer while stdout is read; the two are joined, cut to 12,000
     * characters, and a blank result becomes "ok".
     */
    fun exec(command: String): String = withSession { session ->
        val channel = session.openChannel("exec") as ChannelExec
        channel.setCommand(command)
        val errBuf = ByteArrayOutputStream()
        channel.setErrStream(errBuf)
        channel.connect(8000)
        // readText blocks until the remote side closes stdout, so errBuf is only read once the
        // command has finished writing.
        val out = channel.inputStream.bufferedReader().readText()
        val errStream = errBuf.toString("UTF-8")
        channel.disconnect()
        (out + errStream).take(12_000).ifBlank { "ok" }
    }

    fun list(path: String): String = withSftp { sftp ->
        val entries: Vector<ChannelSftp.LsEntry> = sftp.ls(path.ifBlank { "." })
        buildString {
            // Each line holds the entry's size in bytes, a tab, then its name.
            entries.forEach { appendLine("${it.attrs.size}\t${it.filename}") }
        }.take(8_000)
    }

    fun read(path: String): String = withSftp { sftp ->
        sftp.get(path).bufferedReader().use { it.readText() }.take(80_000)
    }

    fun write(path: String, content: String): String = withSftp { sftp ->
        sftp.put(content.byteInputStream(), path)
        "已写入 $path"
    }

    /**
     * Connects with a 12-second timeout, and disconnects even when the block throws.
     */
    private fun <T> withSession(block: (Session) -> T): T {
        val jsch = JSch()
        val session = jsch.getSession(user, host, port).apply {
            setPassword(password)
            setConfig(Properties().apply { put("StrictHostKeyChecking", "no") })
        }
        session.connect(12_000)
        try {
            return block(session)
        } finally {
            session.disconnect()
        }
    }

    private fun <T> withSftp(block: (ChannelSftp) -> T): T = withSession { session ->
        val sftp = session.openChannel("sftp") as ChannelSftp
        sftp.connect(8_000)
        try {
            block(sftp)
        } finally {
            sftp.disconnect()
        }
    }
}
