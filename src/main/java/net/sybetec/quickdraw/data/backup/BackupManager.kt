/*
 * Restores app state from older backup formats and bundled assets, and exports the current
 * settings, border detectors and grid cells as JSON. A legacy restore closes and deletes the live
 * database, copies a SQLite file to its path, then starts the edge service again if the stored
 * preference enables it; the directory variant adds line-based SharedPreferences files. Serialized
 * preference maps are read through an ObjectInputStream limited to a fixed set of collection and
 * boxed-value classes, and only three keys are mapped onto QuickDrawPreferences, after the grid is
 * reset. Export reads each preference flow once plus both DAO lists, then writes the JSON to
 * cache, external storage and Downloads and returns a FileProvider Uri for the cache copy.
 */
package net.sybetec.quickdraw.data.backup

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences
import net.sybetec.quickdraw.service.EdgeDetectorService
import org.json.JSONArray
import org.json.JSONObject

class BackupManager(internal val context: Context) {

    /**
     * A getter rather than a stored value, so every use calls AppDatabase.getInstance(context)
     * again instead of keeping one reference.
     */
    internal val db get() = AppDatabase.getInstance(context)

    // Classes that make up a serialized SharedPreferences map
    private val preferencesBackupClasses = setOf(
        "java.util.HashMap",
        "java.util.LinkedHashMap",
        "java.util.HashSet",
        "java.util.LinkedHashSet",
        "java.lang.String",
        "java.lang.Boolean",
        "java.lang.Integer",
        "java.lang.Long",
        "java.lang.Float",
        "java.lang.Double",
        "java.lang.Number"
    )

    /**
     * Wraps the stream so every class descriptor, superclasses included, is checked by name before
     * it is loaded; a name outside the set throws InvalidClassException, which each caller catches
     * and turns into false. "java.lang.Number" is listed because the boxed numeric types carry it
     * as their serialized superclass.
     */
    private fun openPreferencesBackupStream(input: InputStream): ObjectInputStream =
        object : ObjectInputStream(input) {
            override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                if (desc.name !in preferencesBackupClasses) {
                    throw InvalidClassException(desc.name, "Unsupported class in preferences backup")
                }
                return super.resolveClass(desc)
            }

            // Dynamic proxies are refused whatever interfaces they name.
            override fun resolveProxyClass(interfaces: Array<out String>): Class<*> {
                throw InvalidClassException("Unsupported proxy class in preferences backup")
            }
        }

    // --- Legacy restore from an older backup (SQLite + prefs) ---
    suspend fun restoreFromLegacySqliteFile(backupFile: File): Boolean = withContext(Dispatchers.IO) {
        try {
            // A missing or unreadable file returns false before the current database is touched.
            if (!backupFile.exists() || !backupFile.canRead()) return@withContext false

            val targetDbFile = context.getDatabasePath(AppDatabase.DATABASE_NAME)
            // On a fresh install the databases directory may not exist yet.
            targetDbFile.parentFile?.mkdirs()

            // Close the open database and delete its files, write-ahead log included, before the
            // copy: a connection still in use keeps the old files and cannot write into the new one.
            db.close()
            SQLiteDatabase.deleteDatabase(targetDbFile)

            FileInputStream(backupFile).use { inputStream ->
                FileOutputStream(targetDbFile).use { outputStream ->
                    inputStream.channel.transferTo(0, inputStream.channel.size(), outputStream.channel)
                }
            }
            // A running edge service observes the reopened database once it is started again.
            if (QuickDrawPreferences(context).isServiceEnabledFlow.first()) EdgeDetectorService.start(context)

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Looks for the fixed names "apps_tables" and "shared_prefs_bkp" inside the directory. The
     * result reflects only the SQLite part: preferences are still restored when the database file
     * is absent, and their outcome never changes the returned value.
     */
    suspend fun restoreFromLegacyBackupDir(backupDir: File): Boolean = withContext(Dispatchers.IO) {
        var sqliteRestored = false
        val sqliteFile = File(backupDir, "apps_tables")

        if (sqliteFile.exists()) {
            sqliteRestored = restoreFromLegacySqliteFile(sqliteFile)
        }

        val prefsBackupDir = File(backupDir, "shared_prefs_bkp")

        if (prefsBackupDir.exists()) {
            restorePreferencesFromLegacyBackupDir(prefsBackupDir)
        }

        sqliteRestored
    }

    private suspend fun restorePreferencesFromLegacyBackupDir(backupDir: File) {
        // Each file restores the SharedPreferences file named by its name without extension;
        // listFiles returns null for a non-directory, in which case nothing happens.
        backupDir.listFiles()?.forEach { backupFile ->
            val prefs = context.getSharedPreferences(backupFile.nameWithoutExtension, Context.MODE_PRIVATE)

            // The clear is committed as its own edit first, so keys missing from the backup do not
            // survive the restore.
            prefs.edit().clear().apply()

            val editor = prefs.edit()

            // Each line has the form key<->type<->value; for example "show_labels<->B<->T" becomes
            // putBoolean("show_labels", true).
            backupFile.readText().split("\n").forEach { line ->
                if (line.isBlank()) return@forEach
                val parts = line.split("<->")
                // Lines without a type part are skipped, as are unknown type codes and numbers
                // that fail to parse; "B" with any value other than "T" stores false.
                if (parts.size < 2) return@forEach

                val key = parts[0]

                when (parts[1]) {
                    "B" -> editor.putBoolean(key, parts.getOrNull(2) == "T")
                    "F" -> parts.getOrNull(2)?.toFloatOrNull()?.let { editor.putFloat(key, it) }
                    "I" -> parts.getOrNull(2)?.toIntOrNull()?.let { editor.putInt(key, it) }
                    "L" -> parts.getOrNull(2)?.toLongOrNull()?.let { editor.putLong(key, it) }
                    "S" -> editor.putString(key, parts.getOrNull(2))
                }
            }

            editor.apply()
        }
    }

    suspend fun restorePreferencesFromLegacyBackup(prefsFile: File): Boolean = withContext(Dispatchers.IO) {
        try {
            if (!prefsFile.exists()) return@withContext false
            // The as? cast checks only that the object is a Map, not its key or value types; any
            // other object returns false.
            val map = openPreferencesBackupStream(prefsFile.inputStream()).use { it.readObject() as? Map<String, Any> } ?: return@withContext false
            val preferences = QuickDrawPreferences(context)

            // The grid is set to 7 by 7 at 0.86 width, compact, whatever the map holds.
            preferences.setGridDimensions(7, 7)
            preferences.setGridWidthPercent(0.86f)
            preferences.setGridRectangularCompact(true)

            // The old key is inverted: Boolean true, or a String equal to "true" ignoring case,
            // hides labels; other value types leave the setting unchanged.
            map["no_labels"]?.let { noLabels ->
                val show = when (noLabels) {
                    is Boolean -> !noLabels
                    is String -> !noLabels.toBoolean()
                    else -> null
                }
                show?.let { preferences.setShowLabels(it) }
            }

            map["haptic_feedback"]?.let { hapticValue ->
                val enabled = hapticValue as? String
                if (enabled != null) {
                    // Any String other than "none" enables haptics; a non-String value leaves the
                    // setting alone.
                    preferences.setHapticEnabled(enabled != "none")
                }
            }

            // Float and Double are truncated toward zero; other types such as Long give null and
            // skip the opacity update.
            val transparency = when (val value = map["launcher_transparency"]) {
                is Int -> value
                is Float -> value.toInt()
                is Double -> value.toInt()
                is String -> value.toIntOrNull()
                else -> null
            }
            transparency?.let {
                // Stored transparency is a 0-100 percentage; opacity is its complement
                val opacity = (1f - (it.coerceIn(0, 100) / 100f)).coerceIn(0f, 1f)
                preferences.setOverlayOpacity(opacity)
            }

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Applies the same grid reset and key mapping as the legacy file restore, but reads the map
     * from an app asset; a missing asset throws and returns false.
     */
    suspend fun restorePreferencesFromAsset(assetPath: String = "initial_backup/shared_prefs_bkp"): Boolean = withContext(Dispatchers.IO) {
        try {
            val map = context.assets.open(assetPath).use { stream ->
                openPreferencesBackupStream(stream).use {
                    it.readObject() as? Map<String, Any>
                }
            } ?: return@withContext false

            val preferences = QuickDrawPreferences(context)
            preferences.setGridDimensions(7, 7)
            preferences.setGridWidthPercent(0.86f)
            preferences.setGridRectangularCompact(true)

            map["no_labels"]?.let { noLabels ->
                val show = when (noLabels) {
                    is Boolean -> !noLabels
                    is String -> !noLabels.toBoolean()
                    else -> null
                }
                show?.let { preferences.setShowLabels(it) }
            }

            map["haptic_feedback"]?.let { hapticValue ->
                val enabled = hapticValue as? String
                if (enabled != null) {
                    preferences.setHapticEnabled(enabled != "none")
                }
            }

            // Only Int and String are accepted here; a Float or Double value leaves opacity
            // unchanged.
            val transparency = when (val value = map["launcher_transparency"]) {
                is Int -> value
                is String -> value.toIntOrNull()
                else -> null
            }
            transparency?.let {
                // The ratio is clamped instead of the percentage: 250 gives 2.5, clamped to 1, so
                // opacity 0; -20 gives -0.2, clamped to 0, so opacity 1.
                val opacity = 1f - (it / 100f).coerceIn(0f, 1f)
                preferences.setOverlayOpacity(opacity)
            }

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    suspend fun restoreDatabaseFromAsset(assetPath: String = "initial_backup/apps_tables"): Boolean = withContext(Dispatchers.IO) {
        try {
            val targetDb = context.getDatabasePath(AppDatabase.DATABASE_NAME)
            targetDb.parentFile?.mkdirs()
            // Copies the asset byte for byte to the database path; outputStream truncates any
            // existing file there. The open database is not closed first.
            context.assets.open(assetPath).use { input ->
                targetDb.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Has no try block, so a failure in a preference read or DAO call propagates to the caller.
     */
    suspend fun exportToJson(): String = withContext(Dispatchers.IO) {
        val json = JSONObject()

        // Settings
        val prefs = QuickDrawPreferences(context)
        val settingsObj = JSONObject().apply {
            put("grid_rows", prefs.gridRowsFlow.first())
            put("grid_cols", prefs.gridColsFlow.first())
            put("grid_width_percent", prefs.gridWidthPercentFlow.first().toDouble())
            put("grid_rectangular_compact", prefs.gridRectangularCompactFlow.first())
            put("swipe_in_enabled", prefs.swipeInEnabledFlow.first())
            put("swipe_up_enabled", prefs.swipeUpEnabledFlow.first())
            put("swipe_down_enabled", prefs.swipeDownEnabledFlow.first())
            put("show_labels", prefs.showLabelsFlow.first())
            put("icon_scale", prefs.iconScaleFlow.first().toDouble())
            put("overlay_opacity", prefs.overlayOpacityFlow.first().toDouble())
            put("haptic_enabled", prefs.hapticEnabledFlow.first())
            put("dismiss_on_launch", prefs.dismissOnLaunchFlow.first())
            put("pure_swipe_mode", prefs.pureSwipeModeFlow.first())
            put("service_enabled", prefs.isServiceEnabledFlow.first())
        }
        json.put("settings", settingsObj)

        // Detectors
        val detectors = db.borderDetectorDao().getAllDetectors()
        val detectorsArray = JSONArray()
        detectors.forEach { d ->
            val dObj = JSONObject().apply {
                put("id", d.id)
                put("isEnabled", d.isEnabled)
                put("isPortrait", d.isPortrait)
                put("border", d.border)
                put("width", d.width)
                put("length", d.length)
                put("position", d.position)
                put("action", d.action)
                put("appearance", d.appearance)
                put("haptic", d.haptic)
                put("barColor", d.barColor)
            }
            detectorsArray.put(dObj)
        }
        json.put("border_detectors", detectorsArray)

        // Cells (App mappings)
        val cells = db.gridCellDao().getAllCells()
        val cellsArray = JSONArray()
        cells.forEach { c ->
            val cObj = JSONObject().apply {
                put("tableId", c.tableId)
                put("row", c.row)
                put("column", c.column)
                put("type", c.type)
                // Null text fields are written as empty strings, so a later reader cannot tell
                // null from "".
                put("name", c.name ?: "")
                put("intentUri", c.intentUri ?: "")
                put("action", c.action ?: "")
                // Optional icon (Base64)
                if (c.iconBytes != null && c.iconBytes.isNotEmpty()) {
                    put("iconBase64", Base64.encodeToString(c.iconBytes, Base64.NO_WRAP))
                }
            }
            cellsArray.put(cObj)
        }
        json.put("cells", cellsArray)

        // Indented by two spaces per level.
        json.toString(2)
    }

    /**
     * Exports the configuration JSON directly to a file in the app's cache directory
     * and returns the Uri for sharing using FileProvider.
     */
    suspend fun exportToFileAndGetUri(): Pair<File, Uri>? = withContext(Dispatchers.IO) {
        // An exception from the export, the cache write or FileProvider returns null; failures in
        // the external copies are only logged.
        try {
            val jsonString = exportToJson()
            // Locale.US keeps the timestamp in ASCII digits whatever the device locale.
            val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
            val timestamp = formatter.format(Date())
            val fileName = "QuickDraw_backup_${timestamp}.json"
            
            // 1. Write to local cache for FileProvider sharing
            val cacheFile = File(context.cacheDir, fileName)
            cacheFile.writeText(jsonString)

            // 2. Also try to write to external storage (QuickDraw/backups)
            try {
                val externalDir = File(Environment.getExternalStorageDirectory(), "QuickDraw/backups")
                // The file is written only if the directory already exists or mkdirs creates it.
                if (externalDir.exists() || externalDir.mkdirs()) {
                    val externalFile = File(externalDir, fileName)
                    externalFile.writeText(jsonString)
                }

                // 3. Also save to the standard Downloads folder
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (downloadsDir.exists() || downloadsDir.mkdirs()) {
                    val downloadFile = File(downloadsDir, fileName)
                    downloadFile.writeText(jsonString)
                }
            } catch (e: Exception) {
                // External storage may not be accessible
                e.printStackTrace()
            }

            // getUriForFile throws if no FileProvider is registered under this authority or the
            // cache path is not among its configured paths; the outer catch then returns null.
            val authority = "${context.packageName}.fileprovider"
            val uri = FileProvider.getUriForFile(context, authority, cacheFile)
            
            Pair(cacheFile, uri)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // --- Disabled backup/restore ---

    @Suppress("unused")
    suspend fun restoreLegacyData(): Boolean = false

    @Suppress("unused")
    suspend fun backup(interestingInfoProcFiles: List<String>, interestingInfoDbFiles: List<String>): Boolean = false

    @Suppress("unused")
    suspend fun backupOnBootTrigger(bootTriggerCreatedFlagFile: File?): Boolean = false
}
