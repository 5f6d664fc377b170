/*
 * Writes the row and column counts together in one edit; neither value is range-checked here.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setGridDimensions(rows: Int, cols: Int) {
    this[QuickDrawPreferences.KEY_GRID_ROWS] = rows
    this[QuickDrawPreferences.KEY_GRID_COLS] = cols
}
