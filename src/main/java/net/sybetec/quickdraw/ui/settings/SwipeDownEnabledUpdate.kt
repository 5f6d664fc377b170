/*
 * Passes the swipe-down flag straight to preferences and suspends until that call returns.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

internal suspend fun updateSwipeDownEnabled(preferences: QuickDrawPreferences, enabled: Boolean) {
    preferences.setSwipeDownEnabled(enabled)
}
