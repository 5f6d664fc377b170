/*
 * Restores a backup from a JSON string in three independent stages. First, a "settings" object is
 * copied key by key into QuickDrawPreferences. Then the "border_detectors" and "cells" arrays are
 * turned into entities and inserted through the database DAOs. Each stage runs only if its key is
 * present, and fields missing inside an entry fall back to fixed defaults. Any exception stops the
 * import and returns false, but writes already made by earlier stages stay in place.
 */
package net.sybetec.quickdraw.data.backup

import android.util.Base64

import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity
import net.sybetec.quickdraw.data.db.entities.GridCellEntity
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

import org.json.JSONObject

/**
 * Returns true once every present section has been applied; any parse, decode or insert exception
 * is caught and reported as false.
 */
internal suspend fun BackupManager.importFromJson(jsonString: String): Boolean {
    return try {
        val root = JSONObject(jsonString)
        val prefs = QuickDrawPreferences(context)

        // Парсинг настроек Preferences
        if (root.has("settings")) {
            val settings = root.getJSONObject("settings")
            // Rows and columns are set together, so a backup holding only one of the two leaves
            // both unchanged.
            if (settings.has("grid_rows") && settings.has("grid_cols")) {
                prefs.setGridDimensions(settings.getInt("grid_rows"), settings.getInt("grid_cols"))
            }
            // JSON numbers are read as doubles and narrowed to Float, so 0.85 becomes 0.85f; a
            // non-numeric value makes getDouble throw and ends the import.
            if (settings.has("grid_width_percent")) prefs.setGridWidthPercent(settings.getDouble("grid_width_percent").toFloat())
            if (settings.has("grid_rectangular_compact")) prefs.setGridRectangularCompact(settings.getBoolean("grid_rectangular_compact"))
            if (settings.has("swipe_in_enabled")) prefs.setSwipeInEnabled(settings.getBoolean("swipe_in_enabled"))
            if (settings.has("swipe_up_enabled")) prefs.setSwipeUpEnabled(settings.getBoolean("swipe_up_enabled"))
            if (settings.has("swipe_down_enabled")) prefs.setSwipeDownEnabled(settings.getBoolean("swipe_down_enabled"))
            if (settings.has("show_labels")) prefs.setShowLabels(settings.getBoolean("show_labels"))
            if (settings.has("icon_scale")) prefs.setIconScale(settings.getDouble("icon_scale").toFloat())
            if (settings.has("overlay_opacity")) prefs.setOverlayOpacity(settings.getDouble("overlay_opacity").toFloat())
            if (settings.has("haptic_enabled")) prefs.setHapticEnabled(settings.getBoolean("haptic_enabled"))
            if (settings.has("dismiss_on_launch")) prefs.setDismissOnLaunch(settings.getBoolean("dismiss_on_launch"))
            if (settings.has("pure_swipe_mode")) prefs.setPureSwipeMode(settings.getBoolean("pure_swipe_mode"))
            if (settings.has("service_enabled")) prefs.setServiceEnabled(settings.getBoolean("service_enabled"))
        }

        // Парсинг BorderDetectors
        if (root.has("border_detectors")) {
            val detectorsArray = root.getJSONArray("border_detectors")
            val detectors = mutableListOf<BorderDetectorEntity>()
            // getJSONObject throws if an element is not an object, which aborts the whole import
            // rather than skipping that entry.
            for (i in 0 until detectorsArray.length()) {
                val obj = detectorsArray.getJSONObject(i)
                detectors.add(
                    BorderDetectorEntity(
                        id = obj.optLong("id", 0),
                        isEnabled = obj.optBoolean("isEnabled", true),
                        isPortrait = obj.optBoolean("isPortrait", true),
                        border = obj.optInt("border", 0),
                        width = obj.optInt("width", 10),
                        length = obj.optInt("length", 240),
                        position = obj.optInt("position", 200),
                        action = obj.optString("action", "1"),
                        appearance = obj.optInt("appearance", 0),
                        haptic = obj.optBoolean("haptic", true),
                        barColor = obj.optInt("barColor", 0xFF009688.toInt())
                    )
                )
            }
            // An empty array writes nothing to the database.
            if (detectors.isNotEmpty()) {
                db.borderDetectorDao().insertAll(detectors)
            }
        }

        // Парсинг ячеек
        if (root.has("cells")) {
            val cellsArray = root.getJSONArray("cells")
            val cells = mutableListOf<GridCellEntity>()
            for (i in 0 until cellsArray.length()) {
                val obj = cellsArray.getJSONObject(i)
                // The icon string is decoded with Base64.DEFAULT; malformed text throws and ends
                // the import with false, while a missing key leaves iconBytes null.
                val iconBytes = if (obj.has("iconBase64")) {
                    Base64.decode(obj.getString("iconBase64"), Base64.DEFAULT)
                } else null

                cells.add(
                    GridCellEntity(
                        tableId = obj.optInt("tableId", 0),
                        row = obj.optInt("row", 0),
                        column = obj.optInt("column", 0),
                        type = obj.optInt("type", 1),
                        name = if (obj.isNull("name")) null else obj.optString("name"),
                        intentUri = if (obj.isNull("intentUri")) null else obj.optString("intentUri"),
                        action = if (obj.isNull("action")) null else obj.optString("action"),
                        iconBytes = iconBytes
                    )
                )
            }
            if (cells.isNotEmpty()) {
                db.gridCellDao().insertAll(cells)
            }
        }

        // Reached only after all present sections have been stored.
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
