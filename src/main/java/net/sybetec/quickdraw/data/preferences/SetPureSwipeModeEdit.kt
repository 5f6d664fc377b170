/*
 * Stores the pure swipe mode flag in the given mutable preferences, overwriting any earlier value.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setPureSwipeModeEdit(
    prefs: MutablePreferences,
    enabled: Boolean
) {
    prefs[QuickDrawPreferences.KEY_PURE_SWIPE_MODE] = enabled
}
