package com.mz.game.packguard

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.android.apksig.ApkVerifier
import com.android.apksig.internal.apk.AndroidBinXmlParser
import com.mz.game.feature.home.PackageGuardProgressDialog
import com.mz.game.testing.DownloadServiceHost
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The package guard flow on a small APK built here (Robolectric's own "installed APK" is no real one). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PackageGuardTest {
    @get:Rule
    val compose = createComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val log = mutableStateOf<List<String>?>(emptyList())
    private val step = mutableStateOf<PackageGuardStep?>(PackageGuardStep.Preparing)
    private val running = mutableStateOf(true)

    @Before
    fun setUp() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true) // the user allowed installs
        DownloadServiceHost.resetFileProviderRoots()
    }

    /** A debuggable, test-only binary manifest compiled by aapt (as the build does), a dex and an old v1 signature. */
    private fun buildApk(): File {
        val source = tmp.newFile("AndroidManifest.xml").apply {
            writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.mz.game">
                  <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="34"/>
                  <permission android:name="com.mz.game.permission.GUARD"/>
                  <application android:name=".MzApplication" android:testOnly="true">
                    <activity android:name=".MainActivity"/>
                    <provider android:name="androidx.core.content.FileProvider" android:authorities="com.mz.game.fileprovider"/>
                  </application>
                </manifest>"""
            )
        }
        val compiled = File(tmp.root, "aapt.apk")
        val aapt = ProcessBuilder(
            "aapt", "package", "--debug-mode", "-M", source.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", compiled.path,
        ).redirectErrorStream(true).start()
        check(aapt.waitFor() == 0) { aapt.inputStream.reader().readText() }
        val manifest = ZipFile(compiled).use { zip -> zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readBytes() }
        check(ManifestInstallFlagsFixer.isDebuggableEnabled(manifest) && ManifestInstallFlagsFixer.isTestOnlyEnabled(manifest))
        return zip("app.apk", "AndroidManifest.xml" to manifest, "classes.dex" to ByteArray(4096) { it.toByte() }, "META-INF/CERT.SF" to "old".toByteArray())
    }

    private fun zip(name: String, vararg entries: Pair<String, ByteArray>): File = File(tmp.root, name).apply {
        ZipOutputStream(outputStream()).use { out ->
            entries.forEach { (entryName, bytes) ->
                out.putNextEntry(ZipEntry(entryName).apply {
                    if (entryName == "classes.dex") {
                        method = ZipEntry.STORED
                        size = bytes.size.toLong()
                        crc = CRC32().apply { update(bytes) }.value
                    }
                })
                out.write(bytes)
                out.closeEntry()
            }
        }
    }

    /** element name → attribute name → value, for the string attributes of [manifest]. */
    private fun attributes(manifest: ByteArray): List<Triple<String, String, String>> {
        val parser = AndroidBinXmlParser(ByteBuffer.wrap(manifest).order(ByteOrder.LITTLE_ENDIAN))
        val found = mutableListOf<Triple<String, String, String>>()
        while (parser.next() != AndroidBinXmlParser.EVENT_END_DOCUMENT) {
            if (parser.eventType != AndroidBinXmlParser.EVENT_START_ELEMENT) continue
            for (i in 0 until parser.attributeCount) {
                if (parser.getAttributeValueType(i) == AndroidBinXmlParser.VALUE_TYPE_STRING) {
                    found += Triple(parser.name, parser.getAttributeName(i), parser.getAttributeStringValue(i))
                }
            }
        }
        return found
    }

    @Test
    fun changesThePackageNameClearsTheFlagsSignsAndInstalls() {
        app.applicationInfo.sourceDir = buildApk().path
        compose.setContent {
            PackageGuardProgressDialog(step.value ?: PackageGuardStep.Preparing, log.value.orEmpty(), running.value, onDismiss = {})
        }
        runBlocking { runPackageGuard(app, log, step, running) }

        compose.onNodeWithText("改包完成，请在系统界面完成安装").assertExists()
        assertFalse(running.value)
        val newPackage = PackageGuardStore.newPackageName(app)
        val signed = File(app.getExternalFilesDir(null), "packguard/$newPackage.apk")
        assertTrue(ApkVerifier.Builder(signed).build().verify().isVerified)
        val manifest = ManifestInspector.readManifestFromApk(signed)
        assertEquals(newPackage, ManifestInspector.readPackageName(manifest))
        assertFalse(ManifestInstallFlagsFixer.isDebuggableEnabled(manifest) || ManifestInstallFlagsFixer.isTestOnlyEnabled(manifest))
        assertTrue("已清除 testOnly / debuggable 标记" in log.value!!)
        val attrs = attributes(manifest)
        assertTrue(Triple("provider", "authorities", "$newPackage.fileprovider") in attrs)
        assertTrue(Triple("permission", "name", "$newPackage.permission.GUARD") in attrs)
        // Classes keep their package: relative names are spelled out.
        assertTrue(Triple("activity", "name", "com.mz.game.MainActivity") in attrs)
        assertNull(ZipFile(signed).use { it.getEntry("META-INF/CERT.SF") })

        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Once the system installed it, the original knows its package was changed.
        assertFalse(PackageGuardStore.isPackageAlreadyChanged(app))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = newPackage })
        assertTrue(PackageGuardStore.isPackageAlreadyChanged(app))
    }

    @Test
    fun anApkWithoutManifestFailsWithoutInstalling() {
        app.applicationInfo.sourceDir = zip("broken.apk", "classes.dex" to ByteArray(8)).path
        runBlocking { runPackageGuard(app, log, step, running) }
        assertEquals(PackageGuardStep.Failed("APK 缺少 AndroidManifest.xml"), step.value)
        assertFalse(running.value)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
