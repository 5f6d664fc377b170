/*
 * Saves a new row count together with the current column count as the grid's stored dimensions.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

internal suspend fun saveGridRows(prefs: QuickDrawPreferences, clamped: Int, effectiveGridCols: Int) {
    prefs.setGridDimensions(
        clamped,
        effectiveGridCols
    )
}
