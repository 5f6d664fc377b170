/*
 * Delegates to setProUnlocked, which always stores the Pro flag as true.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

suspend fun setProUnlockedFromSettings(
    prefs: QuickDrawPreferences
) {
    setProUnlocked(prefs)
}
