/*
 * Saves whether pure swipe mode is on to the app preferences with a suspending call.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

internal suspend fun setPureSwipeMode(prefs: QuickDrawPreferences, checked: Boolean) {
    prefs.setPureSwipeMode(checked)
}
