/*
 * Stores the swipe-in enabled flag in the given mutable preferences, overwriting any earlier
 * value.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setSwipeInEnabledEdit(
    prefs: MutablePreferences,
    enabled: Boolean
) {
    prefs[QuickDrawPreferences.KEY_SWIPE_IN_ENABLED] = enabled
}
