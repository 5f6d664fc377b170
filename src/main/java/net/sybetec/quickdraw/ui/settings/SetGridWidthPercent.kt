/*
 * Saves the grid width percentage to the app preferences with a suspending call.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

internal suspend fun setGridWidthPercent(prefs: QuickDrawPreferences, percent: Float) {
    prefs.setGridWidthPercent(percent)
}
