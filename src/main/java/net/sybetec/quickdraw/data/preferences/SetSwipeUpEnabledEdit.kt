/*
 * Stores the swipe-up enabled flag in the given mutable preferences, overwriting any earlier
 * value.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setSwipeUpEnabledEdit(
    prefs: MutablePreferences,
    enabled: Boolean
) {
    prefs[QuickDrawPreferences.KEY_SWIPE_UP_ENABLED] = enabled
}
