/*
 * Saves whether labels are shown to the app preferences with a suspending call.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

internal suspend fun setShowLabels(prefs: QuickDrawPreferences, show: Boolean) {
    prefs.setShowLabels(show)
}
