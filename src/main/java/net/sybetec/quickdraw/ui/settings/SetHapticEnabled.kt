/*
 * Saves whether haptic feedback is on to the app preferences with a suspending call.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

internal suspend fun setHapticEnabled(prefs: QuickDrawPreferences, enabled: Boolean) {
    prefs.setHapticEnabled(enabled)
}
