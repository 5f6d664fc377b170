/*
 * Clamps the width to 0.6–0.98 before storing, so 0.5 is saved as 0.6 and 1.2 as 0.98.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setGridWidthPercent(width: Float) {
    this[QuickDrawPreferences.KEY_GRID_WIDTH_PERCENT] = width.coerceIn(0.6f, 0.98f)
}
