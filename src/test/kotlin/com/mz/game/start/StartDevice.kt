package com.mz.game.start

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.mz.game.standin.StandIn
import com.mz.game.testing.AppHost
import com.mz.game.testing.DownloadServiceHost
import com.mz.game.testing.MainLooperToast
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSettings

/**
 * The phone around the app in the start, after each step of work: the all-files and install grants a
 * user gives in their settings screens (at launch), started services run ([DownloadServiceHost]),
 * runtime permission requests and the draw-over-apps screen answered yes, the next system picker
 * answered with the files of `pick` (as content URIs of [PickedFiles]), the installer's hand-off and
 * other screens of the system printed, alarms fired once due, and toasts printed as they show.
 */
class StartDevice(private val host: AppHost, private val say: (String) -> Unit) {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val services = DownloadServiceHost(app)
    private var toasts = MainLooperToast.shown.size
    private var asked: ShadowActivity.PermissionsRequest? = null

    /** The files the next picker returns (the `pick` step). */
    var picks: List<File>? = null

    init {
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        // The service's speed limit for standard (non-member) downloads: long enough to pause one.
        StandIn.db.config.standardSpeedLimitBps = 8L * 1024
    }

    fun poll() {
        services.pump()
        runCatching { host.scenario.onActivity { answer(it) } }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.filter {
            it.triggerAtMs <= if (it.type <= AlarmManager.RTC) System.currentTimeMillis() else SystemClock.elapsedRealtime()
        }.forEach {
            say("  alarm: ${shadowOf(it.operation).savedIntent.component?.className?.substringAfterLast('.')}")
            alarms.fireAlarm(it)
        }
        synchronized(MainLooperToast.shown) { MainLooperToast.shown.drop(toasts) }.forEach { say("  toast: $it"); toasts++ }
    }

    private fun answer(activity: Activity) {
        val shadow = shadowOf(activity)
        shadow.lastRequestedPermission?.takeIf { it !== asked }?.let { request ->
            asked = request
            val names = request.requestedPermissions
            shadowOf(app).grantPermissions(*names)
            say("  permission granted: ${names.joinToString()}")
            activity.onRequestPermissionsResult(request.requestCode, names, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
        }
        while (true) {
            val started = shadow.nextStartedActivityForResult ?: break
            val intent = started.intent
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue // answered above
            var result: Intent? = null
            when (intent.action) {
                Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK, MediaStore.ACTION_PICK_IMAGES,
                "androidx.activity.result.contract.action.PICK_IMAGES" -> {
                    val uris = picks.orEmpty().map { file ->
                        // Robolectric reads a content URI's bytes through a registered stream, not the provider's file.
                        PickedFiles.uri(file).also { shadowOf(app.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }
                    }
                    say("  picker (${intent.type ?: intent.action}): ${picks?.joinToString { it.name } ?: "closed, nothing picked"}")
                    picks = null
                    if (uris.isNotEmpty()) result = Intent().setData(uris[0]).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply {
                        clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
                    }
                }
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> {
                    ShadowSettings.setCanDrawOverlays(true)
                    say("  settings: draw over other apps allowed")
                }
                Intent.ACTION_VIEW, Intent.ACTION_INSTALL_PACKAGE -> if (intent.type == "application/vnd.android.package-archive") {
                    val size = app.contentResolver.query(intent.data!!, null, null, null, null)?.use {
                        it.moveToFirst()
                        "${it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))}, ${it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE))} bytes"
                    }
                    say("  installer: handed ${intent.data} ($size)")
                } else {
                    say("  opened: ${intent.action} ${intent.data}")
                }
                else -> say("  opened: ${intent.action ?: intent.component?.className} ${intent.data ?: ""}")
            }
            if (started.requestCode >= 0) {
                shadow.receiveResult(intent, if (result != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
            }
        }
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    fun close() = services.close()

    /** The phone's documents as the system's picker hands them out: name, size and type of picked files. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).let { columns ->
                val file = file(uri)
                MatrixCursor(columns).apply {
                    addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
                }
            }

        override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(file(uri).name)

        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            const val AUTHORITY = "com.android.providers.media.documents"
            private val files = mutableListOf<File>()

            fun uri(file: File): Uri = Uri.parse("content://$AUTHORITY/document/${files.size}").also { files += file.absoluteFile }
            private fun file(uri: Uri) = files[uri.lastPathSegment!!.toInt()]
        }
    }
}
