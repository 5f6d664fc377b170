/*
 * Provides one shared Room database holding grid cells, installed apps and border detectors,
 * opened lazily through getInstance. The first build copies a prepackaged asset file, applies the
 * migrations from getDatabaseMigrations to reach schema version 8, and registers a callback that
 * seeds three border detectors. INSTANCE is shared by getInstance and close, and both change it
 * only under the companion-object lock. Because close clears it when this object is the one held,
 * a later getInstance builds a fresh database.
 */
package net.sybetec.quickdraw.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.sybetec.quickdraw.data.db.dao.BorderDetectorDao
import net.sybetec.quickdraw.data.db.dao.GridCellDao
import net.sybetec.quickdraw.data.db.dao.InstalledAppDao
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity
import net.sybetec.quickdraw.data.db.entities.GridCellEntity
import net.sybetec.quickdraw.data.db.entities.InstalledAppEntity

/**
 * Version 8 must equal the end version of every migration that getDatabaseMigrations returns, or
 * Room cannot find an upgrade path.
 */
@Database(entities = [GridCellEntity::class, InstalledAppEntity::class, BorderDetectorEntity::class], version = 8)
abstract class AppDatabase : RoomDatabase() {
    abstract fun gridCellDao(): GridCellDao
    abstract fun installedAppDao(): InstalledAppDao
    abstract fun borderDetectorDao(): BorderDetectorDao

    // A closed Room 2.7 database cannot be reopened: the next getInstance builds a new one.
    override fun close() {
        super.close()
        // Uses the same monitor as getInstance, so clearing and building cannot interleave. The
        // identity check keeps a newer instance from being dropped when an older one is closed.
        synchronized(AppDatabase) { if (INSTANCE === this) INSTANCE = null }
    }

    companion object {
        const val DATABASE_NAME = "apps_tables"

        /**
         * Volatile makes a write from one thread visible to the unlocked first read in
         * getInstance.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // The fast path reads without locking. The second check inside the lock stops two
            // threads that both saw null from building two databases.
            return INSTANCE ?: synchronized(this) {
                // Passes the application context, so the singleton does not hold on to the
                // caller's context.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME
                )
                    .createFromAsset("initial_backup/apps_tables")
                    .addMigrations(*getDatabaseMigrations())
                    .addCallback(DatabaseCallback(context.applicationContext))
                    .build()
                    .also { INSTANCE = it }
            }
        }

        /**
         * Callback to seed initial data for new installations.
         */
        private class DatabaseCallback(
            private val context: Context
        ) : RoomDatabase.Callback() {
            /**
             * Seeding is launched and not awaited, so onCreate returns before any detector rows
             * exist.
             */
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // Seed default border detectors
                CoroutineScope(Dispatchers.IO).launch {
                    // Fetches the database through getInstance and works through the DAOs rather
                    // than the raw db handle passed to onCreate.
                    val database = getInstance(context)
                    // A legacy restore may close the database while it is being seeded; the
                    // restored file then brings its own detectors.
                    try {
                        seedInitialData(database)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            /**
             * Seeds only when getCount is zero. Any existing detector, even a single one, skips
             * all three inserts, which leaves detectors from a restored file untouched.
             */
            private suspend fun seedInitialData(database: AppDatabase) {
                val detectorCount = database.borderDetectorDao().getCount()
                if (detectorCount == 0) {
                    // Detector 1 is enabled and portrait, with border 0, width 10, length 260 and
                    // position 220. All three detectors share the same action and the same last
                    // three positional arguments.
                    database.borderDetectorDao().insertOrUpdate(
                        BorderDetectorEntity(
                            id = 1L,
                            isEnabled = true,
                            isPortrait = true,
                            border = 0,
                            width = 10,
                            length = 260,
                            position = 220,
                            action = "1",
                            1,
                            true,
                            -16738680
                        )
                    )
                    // Detector 2 differs from detector 1 only in its border of 2.
                    database.borderDetectorDao().insertOrUpdate(
                        BorderDetectorEntity(
                            id = 2L,
                            isEnabled = true,
                            isPortrait = true,
                            border = 2,
                            width = 10,
                            length = 260,
                            position = 220,
                            action = "1",
                            1,
                            true,
                            -16738680
                        )
                    )
                    // Detector 3 is landscape-only, with a smaller length and position of 200
                    // and 120.
                    database.borderDetectorDao().insertOrUpdate(
                        BorderDetectorEntity(
                            id = 3L,
                            isEnabled = true,
                            isPortrait = false,
                            border = 0,
                            width = 10,
                            length = 200,
                            position = 120,
                            action = "1",
                            1,
                            true,
                            -16738680
                        )
                    )
                }
            }
        }
    }
}
