/*
 * Suspending pass-through that asks the preferences to reset the trial.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

suspend fun resetTrialForTesting(prefs: QuickDrawPreferences) {
    prefs.resetTrialForTesting()
}
