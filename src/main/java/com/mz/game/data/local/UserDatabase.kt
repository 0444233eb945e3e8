/*
 * Defines the app's Room database over eight entity tables at schema version 20 and hands out one
 * shared instance through getInstance. The companion holds a migration for each step from 10 to
 * 20, and Room runs them in sequence: a version-13 file goes through 13→14, then each later step
 * up to 19→20. Most steps add a column to download_tasks or users only when columnExists reports
 * it missing, so a table that already has the column skips the ALTER instead of failing on it.
 */
package com.mz.game.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.mz.game.data.local.dao.ApiCacheDao
import com.mz.game.data.local.dao.AppMetricsDao
import com.mz.game.data.local.dao.CarouselDao
import com.mz.game.data.local.dao.ComicFavoriteDao
import com.mz.game.data.local.dao.CopyMangaFavoriteDao
import com.mz.game.data.local.dao.DongmanFavoriteDao
import com.mz.game.data.local.dao.DownloadDao
import com.mz.game.data.local.dao.UserDao

/**
 * exportSchema = false means no schema JSON is written. Raising version without adding a matching
 * migration leaves Room no upgrade path, and the destructive fallback then wipes the data.
 */
@Database(
    entities = [
        com.mz.game.data.local.entity.ApiCacheEntity::class,
        com.mz.game.data.local.entity.CarouselItemEntity::class,
        com.mz.game.data.local.entity.UserEntity::class,
        com.mz.game.data.local.entity.ComicFavoriteEntity::class,
        com.mz.game.data.local.entity.DownloadTaskEntity::class,
        com.mz.game.data.local.entity.AppMetricsEntity::class,
        com.mz.game.data.local.entity.CopyMangaFavoriteEntity::class,
        com.mz.game.data.local.entity.DongmanFavoriteEntity::class
    ],
    version = 20,
    exportSchema = false
)

abstract class UserDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun comicFavoriteDao(): ComicFavoriteDao
    abstract fun copyMangaFavoriteDao(): CopyMangaFavoriteDao
    abstract fun dongmanFavoriteDao(): DongmanFavoriteDao
    abstract fun downloadDao(): DownloadDao
    abstract fun carouselDao(): CarouselDao
    abstract fun apiCacheDao(): ApiCacheDao
    abstract fun appMetricsDao(): AppMetricsDao

    companion object {
        /**
         * File name on disk; changing it makes getInstance open a new empty database instead of
         * upgrading the existing one.
         */
        private const val DATABASE_NAME = "community_user.db"

        @Volatile
        private var instance: UserDatabase? = null

        /**
         * The empty-string default lets existing download rows satisfy NOT NULL.
         */
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!db.columnExists("download_tasks", "fileHash")) {
                    db.execSQL("ALTER TABLE download_tasks ADD COLUMN fileHash TEXT NOT NULL DEFAULT ''")
                }
            }
        }

        /**
         * Each of the six ALTERs is guarded on its own, so a table that already has some of these
         * columns still gets the rest. Existing rows get 'standard' for downloadPath, empty
         * strings for the other text columns, and 0 for speedLimitBps and isMember.
         */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!db.columnExists("download_tasks", "downloadPath")) {
                    db.execSQL("ALTER TABLE download_tasks ADD COLUMN downloadPath TEXT NOT NULL DEFAULT 'standard'")
                }
                if (!db.columnExists("download_tasks", "sessionId")) {
                    db.execSQL("ALTER TABLE download_tasks ADD COLUMN sessionId TEXT NOT NULL DEFAULT ''")
                }
                if (!db.columnExists("download_tasks", "sessionToken")) {
                    db.execSQL("ALTER TABLE download_tasks ADD COLUMN sessionToken TEXT NOT NULL DEFAULT ''")
                }
                if (!db.columnExists("download_tasks", "mirrorsJson")) {
                    db.execSQL("ALTER TABLE download_tasks ADD COLUMN mirrorsJson TEXT NOT NULL DEFAULT ''")
                }
                if (!db.columnExists("download_tasks", "speedLimitBps")) {
                    db.execSQL("ALTER TABLE download_tasks ADD COLUMN speedLimitBps INTEGER NOT NULL DEFAULT 0")
                }
                if (!db.columnExists("users", "isMember")) {
                    db.execSQL("ALTER TABLE users ADD COLUMN isMember INTEGER NOT NULL DEFAULT 0")
                }
            }
        }

        /**
         * Creates app_metrics and seeds row id 1 with a zero count. INSERT OR IGNORE leaves an
         * existing row 1 and its count untouched.
         */
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS app_metrics (
                        id INTEGER NOT NULL PRIMARY KEY,
                        downloadCount INTEGER NOT NULL DEFAULT 0
                    )
                    """.trimIndent()
                )
                db.execSQL("INSERT OR IGNORE INTO app_metrics (id, downloadCount) VALUES (1, 0)")
            }
        }

        /**
         * Existing users get memberExpiresAt 0.
         */
        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!db.columnExists("users", "memberExpiresAt")) {
                    db.execSQL("ALTER TABLE users ADD COLUMN memberExpiresAt INTEGER NOT NULL DEFAULT 0")
                }
            }
        }

        /**
         * Existing users get isReviewer 0, which is false.
         */
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!db.columnExists("users", "isReviewer")) {
                    db.execSQL("ALTER TABLE users ADD COLUMN isReviewer INTEGER NOT NULL DEFAULT 0")
                }
            }
        }

        /**
         * IF NOT EXISTS keeps this step from failing when a table is already there.
         * copy_manga_favorites is keyed on the pair (pathWord, kind), so one pathWord can be
         * stored once per kind. dongman_favorites is keyed on videoId alone.
         */
        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS copy_manga_favorites (
                        pathWord TEXT NOT NULL,
                        kind TEXT NOT NULL,
                        title TEXT NOT NULL,
                        author TEXT NOT NULL,
                        coverUrl TEXT NOT NULL,
                        updatedAt TEXT NOT NULL,
                        savedAt INTEGER NOT NULL,
                        PRIMARY KEY(pathWord, kind)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS dongman_favorites (
                        videoId INTEGER NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        pic TEXT NOT NULL,
                        year TEXT NOT NULL,
                        type TEXT NOT NULL,
                        continu TEXT NOT NULL,
                        cid INTEGER NOT NULL,
                        savedAt INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Each column is guarded separately; existing rows get fetchDownloadId 0 and an empty
         * fetchNamespace.
         */
        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!db.columnExists("download_tasks", "fetchDownloadId")) {
                    db.execSQL("ALTER TABLE download_tasks ADD COLUMN fetchDownloadId INTEGER NOT NULL DEFAULT 0")
                }
                if (!db.columnExists("download_tasks", "fetchNamespace")) {
                    db.execSQL("ALTER TABLE download_tasks ADD COLUMN fetchNamespace TEXT NOT NULL DEFAULT ''")
                }
            }
        }

        private val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!db.columnExists("download_tasks", "downloadUrlUpdatedAt")) {
                    db.execSQL(
                        "ALTER TABLE download_tasks\n" +
                            "ADD COLUMN downloadUrlUpdatedAt INTEGER NOT NULL DEFAULT 0"
                    )
                    // The backfill runs only in the branch that just added the column, so it
                    // reaches every row because each one still holds the default 0. For example, a
                    // row with createdAt 5000 ends with downloadUrlUpdatedAt 5000. If the column
                    // already existed, the UPDATE is skipped and the stored values stay as they
                    // are.
                    db.execSQL(
                        "UPDATE download_tasks\n" +
                            "SET downloadUrlUpdatedAt = createdAt\n" +
                            "WHERE downloadUrlUpdatedAt = 0"
                    )
                }
            }
        }

        /**
         * Existing rows get an empty fetchUrl.
         */
        private val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!db.columnExists("download_tasks", "fetchUrl")) {
                    db.execSQL("ALTER TABLE download_tasks ADD COLUMN fetchUrl TEXT NOT NULL DEFAULT ''")
                }
            }
        }

        /**
         * Existing rows get an empty fetchSessionToken.
         */
        private val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!db.columnExists("download_tasks", "fetchSessionToken")) {
                    db.execSQL(
                        "ALTER TABLE download_tasks\n" +
                            "ADD COLUMN fetchSessionToken TEXT NOT NULL DEFAULT ''"
                    )
                }
            }
        }

        /**
         * Uses double-checked locking. Once the database is built, the first read returns it
         * without taking the lock. Inside synchronized, the second check stops two threads that
         * both saw null from building two databases. applicationContext keeps the singleton from
         * holding on to the caller's shorter-lived context.
         */
        fun getInstance(context: Context): UserDatabase {
            return instance ?: synchronized(this) {
                // A stored database below version 10, or one with any gap in this chain, finds no
                // path. fallbackToDestructiveMigration then drops and recreates all tables, losing
                // their rows.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    UserDatabase::class.java,
                    DATABASE_NAME
                ).addMigrations(
                    MIGRATION_10_11,
                    MIGRATION_11_12,
                    MIGRATION_12_13,
                    MIGRATION_13_14,
                    MIGRATION_14_15,
                    MIGRATION_15_16,
                    MIGRATION_16_17,
                    MIGRATION_17_18,
                    MIGRATION_18_19,
                    MIGRATION_19_20
                ).fallbackToDestructiveMigration().build().also {
                    // Storing the result inside the lock lets later calls return it from the
                    // unlocked fast path.
                    instance = it
                }
            }
        }

        private fun SupportSQLiteDatabase.columnExists(tableName: String, columnName: String): Boolean {
            query("PRAGMA table_info(`$tableName`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                // If the cursor has no name column, the column is reported absent, which leads the
                // caller to run its ALTER.
                if (nameIndex < 0) return false
                while (cursor.moveToNext()) {
                    if (cursor.getString(nameIndex) == columnName) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
