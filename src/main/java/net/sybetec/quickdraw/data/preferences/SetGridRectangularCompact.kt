/*
 * Stores the given boolean under the grid rectangular-compact key, replacing any prior value.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setGridRectangularCompact(compact: Boolean) {
    this[QuickDrawPreferences.KEY_GRID_RECTANGULAR_COMPACT] = compact
}
