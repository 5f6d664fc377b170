/*
 * Expires the trial in the preferences, then resets the selected-table state.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.runtime.MutableIntState
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

suspend fun expireTrialForTesting(
    prefs: QuickDrawPreferences,
    currentSelectedTableState: MutableIntState
) {
    prefs.expireTrialForTesting() 
    // This runs only after the preference call returns, and it sets the index to zero.
    currentSelectedTableState.intValue = 0 
}
