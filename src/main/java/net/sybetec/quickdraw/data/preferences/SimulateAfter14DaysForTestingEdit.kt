package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sixteen days clears the 14-day mark: 16 × 86,400,000 = 1,382,400,000 ms before now.
 */
internal suspend fun simulateAfter14DaysForTestingEdit(
    prefs: MutablePreferences
) {
    // Set first install time to 16 days ago
    prefs[QuickDrawPreferences.KEY_FIRST_INSTALL_TIME] =
        System.currentTimeMillis() - (16 * 86_400_000L)
    // Reset Pro unlock
    prefs[QuickDrawPreferences.KEY_PRO_UNLOCKED] = false
}
