package net.sybetec.quickdraw.data.backup

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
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
import net.sybetec.quickdraw.data.db.entities.AppEntity
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity
import net.sybetec.quickdraw.data.db.entities.GridCellEntity
import net.sybetec.quickdraw.data.db.entities.GridTableEntity
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Moves launcher state between the Room database, QuickDrawPreferences and the legacy, asset and
 * JSON backup formats; every public method runs on Dispatchers.IO.
 */
class BackupManager(private val context: Context) {

    private val db = AppDatabase.getInstance(context)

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

    private fun openPreferencesBackupStream(input: InputStream): ObjectInputStream =
        object : ObjectInputStream(input) {
            // ObjectInputStream calls this for each class descriptor before it builds any object,
            // so a stream naming any class outside the set fails here with InvalidClassException.
            override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                // java.lang.Number is listed because the boxed numeric types name it as their
                // superclass in the stream, and it must resolve too.
                if (desc.name !in preferencesBackupClasses) {
                    throw InvalidClassException(desc.name, "Unsupported class in preferences backup")
                }
                return super.resolveClass(desc)
            }

            // Dynamic proxies are refused outright, whatever interfaces they list.
            override fun resolveProxyClass(interfaces: Array<out String>): Class<*> {
                throw InvalidClassException("Unsupported proxy class in preferences backup")
            }
        }

    // --- Legacy restore from an older backup (SQLite + prefs) ---
    suspend fun restoreFromLegacySqliteFile(backupFile: File): Boolean = withContext(Dispatchers.IO) {
        try {
            if (!backupFile.exists()) return@withContext false
            val db = SQLiteDatabase.openDatabase(backupFile.path, null, SQLiteDatabase.OPEN_READONLY)

            // Read both tables and insert into current DB
            val appsCursor = db.rawQuery("SELECT name, intentUri, installTime FROM apps_table", null)
            val cellsCursor = db.rawQuery("SELECT row, column, iconBytes, intentUri FROM reload_table", null)

            // Both queries are prepared before this wipe, so a backup without either table throws
            // before current data is cleared.
            this@BackupManager.db.clearAllTables()

            // Cells inserted below use "reload_table" as their tableId.
            val grid = GridTableEntity(rows = 5, columns = 5, name = "reload_table")
            this@BackupManager.db.gridTableDao().insert(grid)

            while (appsCursor.moveToNext()) {
                val name = appsCursor.getString(0)
                val intent = appsCursor.getString(1)
                // The legacy name column goes to packageName and intentUri to activityName.
                this@BackupManager.db.appDao().insert(AppEntity(packageName = name, activityName = intent))
            }

            while (cellsCursor.moveToNext()) {
                val row = cellsCursor.getInt(0)
                val column = cellsCursor.getInt(1)
                val iconBytes = cellsCursor.getBlob(2)
                val intentUri = cellsCursor.getString(3)
                this@BackupManager.db.gridCellDao().insert(
                    GridCellEntity(
                        tableId = "reload_table",
                        row = row,
                        column = column,
                        type = if (!intentUri.isNullOrEmpty()) "APP" else "SYSTEM_ACTION",
                        iconBytes = iconBytes,
                        action = if (intentUri.isNullOrEmpty()) "OPEN_QUICKDRAW" else null,
                        intentUri = intentUri,
                        name = if (!intentUri.isNullOrEmpty()) intentUri else "Open QuickDraw"
                    )
                )
            }
            appsCursor.close()
            cellsCursor.close()
            db.close()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    suspend fun restoreFromLegacyBackupDir(backupDir: File): Boolean = withContext(Dispatchers.IO) {
        val sqlite = File(backupDir, "apps_tables")
        val prefs = File(backupDir, "shared_prefs_bkp")
        var success = true

        // A missing file is not a failure, so an empty directory returns true.
        if (sqlite.exists()) {
            // Because && short-circuits, a failed SQLite restore skips the preferences restore.
            success = success && restoreFromLegacySqliteFile(sqlite)
        }
        if (prefs.exists()) {
            success = success && (restorePreferencesFromLegacyBackup(prefs))
        }
        success
    }

    suspend fun restorePreferencesFromLegacyBackup(prefsFile: File): Boolean = withContext(Dispatchers.IO) {
        try {
            if (!prefsFile.exists()) return@withContext false
            // A stream whose top object is not a Map gives null and the method returns false; keys
            // and values are not checked beyond the class set.
            val map = openPreferencesBackupStream(prefsFile.inputStream()).use { it.readObject() as? Map<String, Any> } ?: return@withContext false
            val preferences = QuickDrawPreferences(context)

            // These fixed grid values are applied whenever the map is read, even if it has none of
            // the keys below.
            preferences.setGridDimensions(7, 7)
            preferences.setGridWidthPercent(0.86f)
            preferences.setGridRectangularCompact(true)

            // Legacy stores the inverse flag: no_labels true (Boolean or the String "true") hides
            // labels, and other value types are ignored.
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
                    // Any string other than "none" enables haptics; a non-String value leaves the
                    // setting unchanged.
                    preferences.setHapticEnabled(enabled != "none")
                }
            }

            // Float and Double values are truncated, so 42.9 becomes 42; a non-numeric String
            // gives null and opacity is left alone.
            val transparency = when (map["launcher_transparency"]) {
                is Int -> map["launcher_transparency"] as Int
                is Float -> (map["launcher_transparency"] as Float).toInt()
                is Double -> (map["launcher_transparency"] as Double).toInt()
                is String -> (map["launcher_transparency"] as String).toIntOrNull()
                else -> null
            }
            // For example, 30 gives opacity 0.7; 150 is clamped to 100 and gives 0.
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

            // Unlike the legacy file path, only Int and String values are accepted here.
            val transparency = when (map["launcher_transparency"]) {
                is Int -> map["launcher_transparency"] as Int
                is String -> (map["launcher_transparency"] as String).toIntOrNull()
                else -> null
            }
            transparency?.let {
                // The ratio is clamped rather than the percentage: 250 gives 0, and -20 gives
                // opacity 1.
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
            // Overwrites whatever is in the apps_tables database file with the asset bytes.
            val targetDb = context.getDatabasePath("apps_tables")
            targetDb.parentFile?.mkdirs()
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
     * Each flow is read once with first(), so the export is a snapshot of the values at call time.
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
                // Null fields are written as empty strings, and import restores them as "" rather
                // than null.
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

        json.toString(2)
    }

    /**
     * Exports the configuration JSON directly to a file in the app's cache directory
     * and returns the Uri for sharing using FileProvider.
     */
    suspend fun exportToFileAndGetUri(): Pair<File, Uri>? = withContext(Dispatchers.IO) {
        try {
            val jsonString = exportToJson()
            // Locale.US keeps the digits ASCII; names have one-second resolution, so two exports
            // in the same second share a file name.
            val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
            val timestamp = formatter.format(Date())
            val fileName = "QuickDraw_backup_${timestamp}.json"
            
            // 1. Write to local cache for FileProvider sharing
            val cacheFile = File(context.cacheDir, fileName)
            // Only a failure writing the cache copy aborts the export; errors in the external
            // copies below are logged and ignored.
            cacheFile.writeText(jsonString)

            // 2. Also try to write to external storage (QuickDraw/backups)
            try {
                val externalDir = File(android.os.Environment.getExternalStorageDirectory(), "QuickDraw/backups")
                if (externalDir.exists() || externalDir.mkdirs()) {
                    val externalFile = File(externalDir, fileName)
                    externalFile.writeText(jsonString)
                }

                // 3. Also save to the standard Downloads folder
                val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
                if (downloadsDir.exists() || downloadsDir.mkdirs()) {
                    val downloadFile = File(downloadsDir, fileName)
                    downloadFile.writeText(jsonString)
                }
            } catch (e: Exception) {
                // External storage may not be accessible
                e.printStackTrace()
            }

            // The authority must match the FileProvider declared for this package; getUriForFile
            // throws if cacheDir is not in its paths, and the method then returns null.
            val authority = "${context.packageName}.fileprovider"
            val uri = FileProvider.getUriForFile(context, authority, cacheFile)
            
            Pair(cacheFile, uri)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Sections are applied in order: settings, detectors, cells. An exception partway returns
     * false, but sections already written stay applied.
     */
    suspend fun importFromJson(jsonString: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val root = JSONObject(jsonString)

            // Restore Settings
            if (root.has("settings")) {
                val s = root.getJSONObject("settings")
                val p = QuickDrawPreferences(context)
                // Defaults apply per key, so a partial settings object still resets every other
                // setting.
                p.setGridDimensions(s.optInt("grid_rows", 3), s.optInt("grid_cols", 3))
                p.setGridWidthPercent(s.optDouble("grid_width_percent", 0.85).toFloat())
                p.setGridRectangularCompact(s.optBoolean("grid_rectangular_compact", true))
                p.setSwipeInEnabled(s.optBoolean("swipe_in_enabled", true))
                p.setSwipeUpEnabled(s.optBoolean("swipe_up_enabled", true))
                p.setSwipeDownEnabled(s.optBoolean("swipe_down_enabled", true))
                p.setShowLabels(s.optBoolean("show_labels", true))
                p.setIconScale(s.optDouble("icon_scale", 1.0).toFloat())
                p.setOverlayOpacity(s.optDouble("overlay_opacity", 0.95).toFloat())
                p.setHapticEnabled(s.optBoolean("haptic_enabled", true))
                p.setDismissOnLaunch(s.optBoolean("dismiss_on_launch", true))
                p.setPureSwipeMode(s.optBoolean("pure_swipe_mode", false))
                p.setServiceEnabled(s.optBoolean("service_enabled", true))
            }

            // Restore Border Detectors
            if (root.has("border_detectors")) {
                val arr = root.getJSONArray("border_detectors")
                // Detectors are wiped only when the key is present, and before any insert, so an
                // empty array leaves none.
                db.clearAllDetectors()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    db.borderDetectorDao().insertDetector(
                        BorderDetectorEntity(
                            id = obj.optString("id", java.util.UUID.randomUUID().toString()),
                            isEnabled = obj.optBoolean("isEnabled", true),
                            isPortrait = obj.optBoolean("isPortrait", true),
                            border = obj.optInt("border", 0),
                            width = obj.optDouble("width", 0.0).toFloat(),
                            length = obj.optDouble("length", 0.0).toFloat(),
                            position = obj.optDouble("position", 0.5).toFloat(),
                            action = obj.optString("action", ""),
                            appearance = obj.optInt("appearance", 255),
                            haptic = obj.optBoolean("haptic", true),
                            barColor = obj.optInt("barColor", 0xFFFFFFFF.toInt().let { if (it < 0) it else -1 })
                        )
                    )
                }
            }

            // Restore Cells/Apps
            if (root.has("cells")) {
                val arr = root.getJSONArray("cells")
                // Make sure at least one grid table exists
                var tables = db.gridTableDao().getAllGridTables()
                // The fallback table is only used for cells that have no tableId.
                if (tables.isEmpty()) {
                    db.gridTableDao().insert(GridTableEntity(name = "default", rows = 3, columns = 3))
                    tables = db.gridTableDao().getAllGridTables()
                }

                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val tableId = obj.optString("tableId", tables.first().id)
                    val row = obj.optInt("row", 0)
                    val column = obj.optInt("column", 0)

                    // Update existing cell or insert a new one
                    var cell = db.gridCellDao().getCellAt(tableId, row, column)
                    if (cell == null) {
                        cell = GridCellEntity(
                            tableId = tableId,
                            row = row,
                            column = column,
                            type = obj.optString("type", "SYSTEM_ACTION")
                        )
                    } else {
                        // A missing type keeps the stored type instead of falling back to
                        // SYSTEM_ACTION.
                        cell = cell.copy(type = obj.optString("type", cell.type))
                    }
                    
                    // These three fields are always replaced, and a missing key becomes "".
                    cell = cell.copy(
                        name = obj.optString("name", ""),
                        intentUri = obj.optString("intentUri", ""),
                        action = obj.optString("action", "")
                    )

                    // Restore Base64 image icon if present
                    if (obj.has("iconBase64")) {
                        val base64 = obj.getString("iconBase64")
                        // Malformed Base64 throws here and fails the import, leaving earlier cells
                        // written.
                        cell = cell.copy(iconBytes = Base64.decode(base64, Base64.NO_WRAP))
                    }

                    db.gridCellDao().insert(cell)
                }
            }

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
