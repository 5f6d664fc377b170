/*
 * Tests the Room AppDatabase: the first open from the shipped asset with three seeded detectors,
 * migration of a version 7 file built with raw SQLite, and the grid cell and installed app DAOs,
 * including a Flow that follows writes. Tests reach the getInstance singleton through a getter and
 * reset it after each test. Each body runs blocking on IO under a 20 s timeout, so a wait loop
 * that never ends fails the test instead of hanging it.
 */
package net.sybetec.quickdraw.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity
import net.sybetec.quickdraw.data.db.entities.GridCellEntity
import net.sybetec.quickdraw.data.db.entities.InstalledAppEntity
import net.sybetec.quickdraw.resetAppSingletons
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Room database as QuickDrawApplication opens it: AppDatabase.getInstance on the app. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.getInstance(context)

    @After
    fun tearDown() = resetAppSingletons()

    /**
     * The 20 000 ms timeout bounds the polling and channel-waiting loops the tests use.
     */
    private fun io(block: suspend CoroutineScope.() -> Unit) = runBlocking(Dispatchers.IO) { withTimeout(20_000) { block() } }

    @Test
    fun freshInstallOpensShippedAssetAndSeedsThreeDetectors() = io {
        val dao = db.borderDetectorDao()
        // The seeds are written by a coroutine that the create callback starts.
        while (dao.getAllDetectors().size < 3) delay(50)
        assertEquals(
            listOf(
                BorderDetectorEntity(1L, true, true, 0, 10, 260, 220, "1", 1, true, -16738680),
                BorderDetectorEntity(2L, true, true, 2, 10, 260, 220, "1", 1, true, -16738680),
                BorderDetectorEntity(3L, true, false, 0, 10, 200, 120, "1", 1, true, -16738680),
            ),
            dao.getAllDetectors()
        )
        // Only detector 3 has its second flag false, so it is the only one returned for false.
        assertEquals(listOf(3L), dao.getEnabledDetectorsForOrientation(false).map { it.id })
        // MainActivity replaces a database file under 1000 bytes with the asset again.
        assertTrue(context.getDatabasePath(AppDatabase.DATABASE_NAME).length() >= 1000)
    }

    @Test
    fun version7DatabaseMigratesTo8KeepingRows() = io {
        // A separate file under the databases folder, so the singleton's own database is not
        // touched.
        val file = context.getDatabasePath("legacy_v7").apply { parentFile?.mkdirs() }
        // Builds the old tables by hand and sets the user version to 7, so Room opens a version 7
        // file and has to run the migrations to reach 8.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE apps (_id INTEGER PRIMARY KEY, app_table INTEGER, app_row INTEGER, app_column INTEGER, app_type INTEGER, app_name TEXT, app_intent TEXT, app_action TEXT, app_icon BLOB)")
            old.execSQL("CREATE TABLE installed_apps (_id INTEGER PRIMARY KEY, pack_name TEXT, label TEXT, icon BLOB, intent TEXT)")
            old.execSQL("CREATE TABLE `b_detector_table` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `is_enabled` INTEGER, `is_portrait` INTEGER, `border` INTEGER, `width` INTEGER, `length` INTEGER, `position` INTEGER, `action` TEXT, `appearance` INTEGER, `haptic` INTEGER, `bar_color` INTEGER)")
            old.execSQL("INSERT INTO apps VALUES (7, 2, 3, 4, 1, 'Camera', 'intent:cam', 'launch', x'0102')")
            old.execSQL("INSERT INTO installed_apps VALUES (5, 'a.cam', 'Camera', x'03', 'intent:cam')")
            old.version = 7
        }
        // A second Room instance with the app's asset and migrations. Because the file already
        // exists, Room migrates it instead of copying the asset.
        val migrated = Room.databaseBuilder(context, AppDatabase::class.java, "legacy_v7")
            .createFromAsset("initial_backup/apps_tables")
            .addMigrations(*getDatabaseMigrations())
            .build()
        try {
            // single() also fails unless exactly one row survived the migration.
            val cell = migrated.gridCellDao().getAllCells().single()
            // The icons are set to null before the entity comparison, and the bytes are checked
            // with assertArrayEquals on the next line.
            assertEquals(GridCellEntity(7L, 2, 3, 4, 1, "Camera", "intent:cam", "launch", null), cell.copy(iconBytes = null))
            assertArrayEquals(byteArrayOf(1, 2), cell.iconBytes)
            val app = migrated.installedAppDao().getAllApps().single()
            assertEquals(InstalledAppEntity(5L, "a.cam", "Camera", null, "intent:cam"), app.copy(icon = null))
            assertArrayEquals(byteArrayOf(3), app.icon)
        } finally {
            migrated.close()
        }
    }

    @Test
    fun gridCellsReplaceByIdReadRowMajorAndDropDeletedTables() = io {
        val dao = db.gridCellDao()
        // The rows are inserted out of order. The read below shows getCellsForTable sorts by row,
        // then column: (0,0) A0, (0,2) A2, (1,0) B.
        dao.insertAll(listOf(
            GridCellEntity(tableId = 1, row = 1, column = 0, type = 1, name = "B", intentUri = null, action = null),
            GridCellEntity(tableId = 1, row = 0, column = 2, type = 1, name = "A2", intentUri = null, action = null),
            GridCellEntity(tableId = 1, row = 0, column = 0, type = 1, name = "A0", intentUri = null, action = null),
            GridCellEntity(tableId = 2, row = 0, column = 0, type = 1, name = "X", intentUri = null, action = null),
        ))
        val first = dao.getCellsForTable(1)
        assertEquals(listOf("A0", "A2", "B"), first.map { it.name })
        // An entity with an existing id replaces that row and returns the same id, so the count
        // stays at 4.
        assertEquals(first[0].id, dao.insertOrUpdate(first[0].copy(name = "A0b")))
        assertEquals(4, dao.getCount())
        assertEquals("A0b", dao.getCellAt(1, 0, 0)?.name)
        assertEquals(listOf(1, 2), dao.getAllTableIdsFlow().first())
        // Removes table 1's three cells; the table id flow then lists only 2.
        dao.deleteTable(1)
        assertEquals(listOf(2), dao.getAllTableIdsFlow().first())
        assertEquals(listOf("X"), dao.getAllCells().map { it.name })
    }

    @Test
    fun installedAppsSortByLabelClearAndFlowFollowsWrites() = io {
        val dao = db.installedAppDao()
        // UNLIMITED so the collector's sends never suspend, and no emission is lost while the test
        // is busy with writes.
        val labels = Channel<List<String?>>(Channel.UNLIMITED)
        val watcher = launch { dao.getAllAppsFlow().collect { list -> labels.send(list.map { it.label }) } }
        // Discards emissions until one equals expected. A list that never arrives runs into the io
        // timeout.
        suspend fun awaitLabels(expected: List<String>) { while (labels.receive() != expected) Unit }
        awaitLabels(emptyList())
        dao.insertAll(listOf(
            InstalledAppEntity(null, "c.cam", "Camera", null, null),
            InstalledAppEntity(null, "a.alarm", "Alarm", byteArrayOf(1), "intent:alarm"),
            InstalledAppEntity(null, "b.web", "Browser", null, null),
        ))
        assertEquals(listOf("Alarm", "Browser", "Camera"), dao.getAllApps().map { it.label })
        awaitLabels(listOf("Alarm", "Browser", "Camera"))
        val alarm = dao.getAllApps().first()
        assertEquals("a.alarm" to "intent:alarm", alarm.packageName to alarm.intent)
        assertArrayEquals(byteArrayOf(1), alarm.icon)
        // The same id with a new label replaces the row instead of adding a fourth one, and the
        // sort by label moves it to the end.
        dao.insertAll(listOf(alarm.copy(label = "Zed")))
        awaitLabels(listOf("Browser", "Camera", "Zed"))
        dao.clearAll()
        awaitLabels(emptyList())
        assertEquals(emptyList<InstalledAppEntity>(), dao.getAllApps())
        // Without this, the endless collection would keep runBlocking waiting until the timeout.
        watcher.cancel()
    }
}
