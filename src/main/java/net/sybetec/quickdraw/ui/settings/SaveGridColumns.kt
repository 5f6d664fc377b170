/*
 * Saves a new column count together with the current row count as the grid's stored dimensions.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

internal suspend fun saveGridColumns(prefs: QuickDrawPreferences, effectiveGridRows: Int, clamped: Int) {
    prefs.setGridDimensions(
        effectiveGridRows,
        clamped
    )
}
