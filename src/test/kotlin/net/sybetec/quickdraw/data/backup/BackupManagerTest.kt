/*
 * Exercises BackupManager against the app's real AppDatabase singleton and DataStore-backed
 * QuickDrawPreferences. It covers the JSON export and import round trip, failure on broken JSON or
 * bad base64, restores from a legacy directory, a legacy SQLite file and a serialized preferences
 * map, and restores from the shipped assets. Each test body runs blocking on the IO dispatcher.
 * Tests that need an empty start first wait for the database's background seeding to settle,
 * because clearing before it ends would let seeded rows appear afterward. tearDown resets the app
 * singletons so the next test opens a fresh database instance.
 */
package net.sybetec.quickdraw.data.backup

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.ObjectOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity
import net.sybetec.quickdraw.data.db.entities.GridCellEntity
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences
import net.sybetec.quickdraw.data.preferences.dataStore
import net.sybetec.quickdraw.legacyDatabase
import net.sybetec.quickdraw.resetAppSingletons
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BackupManager as the app builds it: the app's AppDatabase singleton and QuickDrawPreferences. */
@RunWith(RobolectricTestRunner::class)
class BackupManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = QuickDrawPreferences(context)
    /**
     * A getter rather than a stored value, so each use asks getInstance again and picks up the new
     * instance after resetAppSingletons.
     */
    private val db get() = AppDatabase.getInstance(context)

    @After
    fun tearDown() = resetAppSingletons()

    /**
     * Blocks the test thread until the suspending body has finished on Dispatchers.IO, so the DAO
     * and DataStore calls do not run on the test thread itself.
     */
    private fun io(block: suspend () -> Unit) = runBlocking(Dispatchers.IO) { block() }

    /** Lets the seeding that AppDatabase's onCreate callback starts in the background finish first. */
    private suspend fun settleDatabase() {
        // Polls the detector count up to 30 times, 100 ms apart, and returns once a nonzero count
        // repeats. For example, counts 0, 3, 3 return on the third poll. If the count never
        // settles, the loop simply ends after about three seconds without failing.
        var last = -1
        repeat(30) {
            val count = db.borderDetectorDao().getCount()
            if (count > 0 && count == last) return
            last = count
            delay(100)
        }
    }

    /**
     * Settling comes first so that seeding cannot insert detectors after the clear; then every
     * Room table and every DataStore key is wiped.
     */
    private suspend fun emptyDatabaseAndPreferences() {
        settleDatabase()
        db.clearAllTables()
        context.dataStore.edit { it.clear() }
    }

    /**
     * Java-serializes value into one fixed cache file, overwriting the previous one, in the form
     * restorePreferencesFromLegacyBackup reads.
     */
    private fun serialized(value: Any): File = File(context.cacheDir, "prefs_backup.ser").also { file ->
        ObjectOutputStream(file.outputStream()).use { it.writeObject(value) }
    }

    @Test
    fun exportedFileImportsBackIntoEmptiedDatabaseAndPreferences() = io {
        emptyDatabaseAndPreferences()
        val icon = byteArrayOf(1, 2, 3, 4, 5)
        db.gridCellDao().insertAll(listOf(
            GridCellEntity(null, 0, 0, 1, 1, "Camera", "intent:#Intent;component=a.b/.Cam;end", "launch", icon),
            GridCellEntity(null, 2, 3, 4, 2, "Back", "2", "back", null)
        ))
        // The detectors carry explicit ids so the whole list can be compared as is with what the
        // import reads back.
        val detectors = listOf(
            BorderDetectorEntity(1L, true, true, 0, 12, 300, 150, "0", 1, true, -16738680),
            BorderDetectorEntity(5L, false, false, 2, 20, 180, 90, "2", 0, false, 0x7F112233)
        )
        db.borderDetectorDao().insertAll(detectors)
        // These are the settings the export must carry across the clear below and the import must
        // write back.
        prefs.setGridDimensions(4, 6)
        prefs.setGridWidthPercent(0.6f)
        prefs.setShowLabels(false)
        prefs.setOverlayOpacity(0.5f)
        prefs.setHapticEnabled(false)
        prefs.setPureSwipeMode(true)
        prefs.setIconScale(1.5f)

        val manager = BackupManager(context)
        // The result is nullable, hence the !!. The pair is the written JSON file in the cache
        // directory and a content Uri under the app's fileprovider authority.
        val (file, uri) = manager.exportToFileAndGetUri()!!
        assertEquals(context.cacheDir, file.parentFile)
        assertEquals("content", uri.scheme)
        assertEquals("${context.packageName}.fileprovider", uri.authority)

        // Empties everything again, so every row and setting checked afterward can only have come
        // from the exported JSON.
        emptyDatabaseAndPreferences()
        assertTrue(manager.importFromJson(file.readText()))

        // Each cell field is compared separately; the ids are left out because the cells were
        // inserted with null ids.
        val cells = db.gridCellDao().getAllCells()
        assertEquals(listOf("Camera", "Back"), cells.map { it.name })
        assertEquals(listOf(0 to 1, 3 to 4), cells.map { it.row to it.column })
        assertEquals(listOf(0, 2), cells.map { it.tableId })
        assertEquals(listOf(1, 2), cells.map { it.type })
        assertEquals(listOf("intent:#Intent;component=a.b/.Cam;end", "2"), cells.map { it.intentUri })
        assertEquals(listOf("launch", "back"), cells.map { it.action })
        // A present icon must come back byte for byte, and a missing icon must stay null rather
        // than becoming an empty array.
        assertArrayEquals(icon, cells[0].iconBytes)
        assertNull(cells[1].iconBytes)
        assertEquals(detectors, db.borderDetectorDao().getAllDetectors())
        assertEquals(4, prefs.gridRowsFlow.first())
        assertEquals(6, prefs.gridColsFlow.first())
        assertEquals(0.6f, prefs.gridWidthPercentFlow.first())
        assertFalse(prefs.showLabelsFlow.first())
        assertEquals(0.5f, prefs.overlayOpacityFlow.first())
        assertFalse(prefs.hapticEnabledFlow.first())
        assertTrue(prefs.pureSwipeModeFlow.first())
        assertEquals(1.5f, prefs.iconScaleFlow.first())
    }

    @Test
    fun importFromJsonFailsOnMalformedJsonAndOnBadBase64() = io {
        emptyDatabaseAndPreferences()
        val manager = BackupManager(context)

        // The JSON stops inside the cells array, so parsing fails. show_labels still reads true,
        // so no part of the settings section was kept.
        assertFalse(manager.importFromJson("""{"settings": {"show_labels": false}, "cells": ["""))
        assertTrue(prefs.showLabelsFlow.first())

        // The settings section is applied before the cells are parsed; no cell of the failed
        // section is written, not even the good one before the bad icon.
        val badIcon = """{"settings": {"show_labels": false}, "cells": [
            {"row": 1, "column": 1, "name": "Good"},
            {"row": 2, "column": 2, "name": "Bad", "iconBase64": "%%not base64%%"}]}"""
        // This JSON parses, so show_labels false sticks. The one bad base64 icon fails the whole
        // cell section, and the count stays 0.
        assertFalse(manager.importFromJson(badIcon))
        assertFalse(prefs.showLabelsFlow.first())
        assertEquals(0, db.gridCellDao().getCount())
    }

    @Test
    fun legacyBackupDirRestoresDatabaseAndPreferenceFiles() = io {
        val dir = File(context.cacheDir, "legacy_backup").apply { mkdirs() }
        // legacyDatabase builds an old-format apps_tables file from the given cell and detector
        // row arrays.
        legacyDatabase(
            File(dir, "apps_tables"),
            cells = listOf(arrayOf(1, 0, 0, 0, 1, "Phone", "intent:phone", null, byteArrayOf(9, 8)), arrayOf(2, 0, 1, 2, 3, "Folder", "1", null, null)),
            detectors = listOf(arrayOf(1, 1, 1, 0, 10, 260, 220, "1", 1, 1, -16738680))
        )
        File(dir, "shared_prefs_bkp").mkdirs()
        // Lines have the form name<->type<->value. Types I, B (T or F), F, S and L must restore as
        // int, boolean, float, string and long. A non-numeric int, the unknown type Q and the
        // blank line must be skipped.
        File(dir, "shared_prefs_bkp/launcher.xml")
            .writeText("volume<->I<->7\nmuted<->B<->T\nloud<->B<->F\nratio<->F<->0.5\ntitle<->S<->Hi\nbig<->L<->12345678901\nbroken<->I<->x\nodd<->Q<->1\n\n")
        // This key is absent from the backup file. The exact map comparison below shows the
        // restore replaces the whole preferences file, so this key is gone afterward.
        context.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit().putString("stale", "gone").commit()
        settleDatabase()

        assertTrue(BackupManager(context).restoreFromLegacyBackupDir(dir))

        val cells = AppDatabase.getInstance(context).gridCellDao().getAllCells()
        assertEquals(listOf("Phone", "Folder"), cells.map { it.name })
        assertEquals(listOf(1, 3), cells.map { it.type })
        assertArrayEquals(byteArrayOf(9, 8), cells[0].iconBytes)
        assertEquals(1, AppDatabase.getInstance(context).borderDetectorDao().getCount())
        assertEquals(
            mapOf("volume" to 7, "muted" to true, "loud" to false, "ratio" to 0.5f, "title" to "Hi", "big" to 12345678901L),
            context.getSharedPreferences("launcher", Context.MODE_PRIVATE).all
        )

        // Without apps_tables the result is false, though a preferences folder is still restored.
        val prefsOnly = File(context.cacheDir, "prefs_only/shared_prefs_bkp").apply { mkdirs() }
        File(prefsOnly, "other.xml").writeText("count<->I<->3\n")
        // The directory passed is prefs_only, which holds shared_prefs_bkp but no apps_tables.
        assertFalse(BackupManager(context).restoreFromLegacyBackupDir(prefsOnly.parentFile!!))
        assertEquals(3, context.getSharedPreferences("other", Context.MODE_PRIVATE).getInt("count", 0))
    }

    @Test
    fun legacyRestoreWhileAConnectionIsStillInUseIsTheDatabaseThatOpensNext() = io {
        val backup = File(context.cacheDir, "legacy_apps_tables")
        legacyDatabase(
            backup,
            cells = listOf(arrayOf(1, 0, 0, 0, 1, "Notes", "intent:notes", null, null), arrayOf(2, 0, 0, 1, 1, "Chess", "intent:chess", null, null)),
            detectors = listOf(arrayOf(1, 1, 1, 0, 10, 260, 220, "1", 1, 1, -16738680))
        )
        // Settles first, so the seeding is not the write still in progress.
        settleDatabase()
        // A write still running on the freshly seeded database, as the seeding's may be.
        db.openHelper.writableDatabase.beginTransaction()

        // The restore must succeed even though an open connection holds an unfinished transaction.
        // The reads go through the db getter, so they see whichever database opens after the
        // restore.
        assertTrue(BackupManager(context).restoreFromLegacySqliteFile(backup))

        assertEquals(listOf("Notes", "Chess"), db.gridCellDao().getAllCells().map { it.name })
        assertEquals(1, db.borderDetectorDao().getCount())
    }

    @Test
    fun legacyPreferencesFileSetsLabelsHapticsOpacityAndRefusesOtherClasses() = io {
        context.dataStore.edit { it.clear() }
        val manager = BackupManager(context)

        // The legacy keys map onto new settings. no_labels true turns labels off, haptic_feedback
        // "none" turns haptics off, and launcher_transparency 30 becomes opacity 0.7, that is 1
        // minus 30/100.
        val legacy = hashMapOf<String, Any>("no_labels" to true, "haptic_feedback" to "none", "launcher_transparency" to 30)
        assertTrue(manager.restorePreferencesFromLegacyBackup(serialized(legacy)))
        assertFalse(prefs.showLabelsFlow.first())
        assertFalse(prefs.hapticEnabledFlow.first())
        assertEquals(0.7f, prefs.overlayOpacityFlow.first(), 1e-6f)

        context.dataStore.edit { it.clear() }
        // An ArrayList where a number is expected makes the whole restore return false with
        // nothing applied: labels keep their cleared-store value true, and rows keep 5.
        val foreign = hashMapOf<String, Any>("no_labels" to true, "launcher_transparency" to arrayListOf(30))
        assertFalse(manager.restorePreferencesFromLegacyBackup(serialized(foreign)))
        assertTrue(prefs.showLabelsFlow.first())
        assertEquals(5, prefs.gridRowsFlow.first())
    }

    @Test
    fun assetRestoresReadTheShippedAssets() = io {
        context.dataStore.edit { it.clear() }
        // Both values differ from what the asset holds (0.95 and on), so reading the asset's
        // values back shows the asset was applied.
        prefs.setOverlayOpacity(0.3f)
        prefs.setHapticEnabled(false)
        val manager = BackupManager(context)

        assertTrue(manager.restorePreferencesFromAsset())
        assertEquals(7, prefs.gridRowsFlow.first())
        assertEquals(7, prefs.gridColsFlow.first())
        assertEquals(0.86f, prefs.gridWidthPercentFlow.first())
        assertTrue(prefs.gridRectangularCompactFlow.first())
        assertTrue(prefs.showLabelsFlow.first())
        assertTrue(prefs.hapticEnabledFlow.first())
        assertEquals(0.95f, prefs.overlayOpacityFlow.first(), 1e-6f)

        assertTrue(manager.restoreDatabaseFromAsset())
        // restoreDatabaseFromAsset must leave the database file identical to the shipped
        // initial_backup/apps_tables asset.
        val asset = context.assets.open("initial_backup/apps_tables").use { it.readBytes() }
        assertArrayEquals(asset, context.getDatabasePath("apps_tables").readBytes())
    }
}
