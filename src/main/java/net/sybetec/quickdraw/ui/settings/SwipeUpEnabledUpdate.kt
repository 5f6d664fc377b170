/*
 * Stores the swipe-up toggle in preferences, suspending for the length of that call.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

internal suspend fun updateSwipeUpEnabled(preferences: QuickDrawPreferences, enabled: Boolean) {
    preferences.setSwipeUpEnabled(enabled)
}
