package com.mz.game.testing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mz.game.data.attestation.AppAttestationHolder
import com.mz.game.data.auth.ExternalHubSessionStore
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.local.SearchHistoryStore
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.local.persistLoggedInUser
import com.mz.game.data.local.cache.LocalApiCache
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.remote.ApiHostStore
import com.mz.game.data.repository.AuthRepository
import com.mz.game.download.AppDownloadManager
import com.mz.game.standin.StandIn
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The device side of a screen test: the stand-in server reached through the device's proxy settings,
 * the stores initialised as MzApplication.onCreate does, and a seeded user logged in through the real
 * AuthRepository. Until MzApplication compiles, tests run on a plain Application and call [start].
 */
object TestDevice {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Fresh stand-in state and the stores the screens read. */
    fun start(): Context {
        StandIn.start().reset()
        val ctx = context
        SearchHistoryStore.init(ctx)
        LocalApiCache.init(ctx)
        ApiHostStore.init(ctx)
        SessionManager.init(ctx)
        ExternalHubSessionStore.init(ctx)
        AppAttestationHolder.init(ctx)
        AppDownloadManager.init(ctx)
        // Robolectric's package manager knows no launcher icon until one is set; a device has the manifest's.
        shadowOf(ctx.packageManager).setApplicationIcon(ctx.packageName, ctx.getDrawable(com.mz.game.R.drawable.icon))
        return ctx
    }

    /** Logs [account] in (seed passwords: alice123, bob12345, admin123, review123). */
    fun login(account: String = "alice", password: String = "alice123"): UserEntity = runBlocking {
        AuthRepository().login(account, password).getOrThrow()
    }

    /**
     * Logs [account] in and stores the user in the local user table as the login screen does, so
     * screens that read the signed-in user from there find it.
     */
    fun signIn(account: String = "alice", password: String = "alice123"): UserEntity {
        val user = login(account, password)
        runBlocking { persistLoggedInUser(UserDatabase.getInstance(context).userDao(), user) }
        return user
    }
}
