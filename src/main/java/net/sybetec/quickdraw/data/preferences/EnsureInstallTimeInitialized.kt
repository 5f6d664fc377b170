/*
 * Stamps the first-install time with the current epoch milliseconds only when the key is missing
 * or holds 0.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.ensureInstallTimeInitialized() {
    if (this[QuickDrawPreferences.KEY_FIRST_INSTALL_TIME] == null ||
        this[QuickDrawPreferences.KEY_FIRST_INSTALL_TIME] == 0L) {
        this[QuickDrawPreferences.KEY_FIRST_INSTALL_TIME] = System.currentTimeMillis()
    }
}
