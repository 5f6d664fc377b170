package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

/**
 * Marks Pro as unlocked in the preferences.
 */
suspend fun setProUnlocked(
    prefs: QuickDrawPreferences
) {
    prefs.setProUnlocked(true)
}
