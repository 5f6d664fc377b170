/*
 * Saves the rectangular grid's compact flag to the app preferences with a suspending call.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

internal suspend fun setGridRectangularCompact(prefs: QuickDrawPreferences, compact: Boolean) {
    prefs.setGridRectangularCompact(compact)
}
