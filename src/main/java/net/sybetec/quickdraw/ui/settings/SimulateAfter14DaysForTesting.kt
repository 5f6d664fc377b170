/*
 * Suspending pass-through to the preferences' simulateAfter14DaysForTesting action.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

suspend fun simulateAfter14DaysForTesting(prefs: QuickDrawPreferences) {
    prefs.simulateAfter14DaysForTesting()
}
