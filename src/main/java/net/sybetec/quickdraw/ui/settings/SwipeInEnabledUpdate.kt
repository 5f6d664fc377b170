/*
 * Forwards the swipe-in toggle to preferences with no other checks or side effects.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

internal suspend fun updateSwipeInEnabled(preferences: QuickDrawPreferences, enabled: Boolean) {
    preferences.setSwipeInEnabled(enabled)
}
