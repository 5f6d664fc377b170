/*
 * Backdates the stored install time by 29 days (2,505,600,000 ms, kept in Long range by 29L) and
 * clears the pro-unlocked flag.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.expireTrialForTesting() {
    this[QuickDrawPreferences.KEY_FIRST_INSTALL_TIME] = System.currentTimeMillis() - 29L * 24 * 60 * 60 * 1000
    this[QuickDrawPreferences.KEY_PRO_UNLOCKED] = false
}
