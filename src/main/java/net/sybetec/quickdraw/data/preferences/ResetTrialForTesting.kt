/*
 * Sets the install time to the current moment and clears the pro-unlocked flag in the same edit.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.resetTrialForTesting() {
    this[QuickDrawPreferences.KEY_FIRST_INSTALL_TIME] = System.currentTimeMillis()
    this[QuickDrawPreferences.KEY_PRO_UNLOCKED] = false
}
