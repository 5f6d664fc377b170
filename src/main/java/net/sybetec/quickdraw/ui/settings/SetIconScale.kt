/*
 * Saves the icon scale factor to the app preferences with a suspending call.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

internal suspend fun setIconScale(prefs: QuickDrawPreferences, scale: Float) {
    prefs.setIconScale(scale)
}
