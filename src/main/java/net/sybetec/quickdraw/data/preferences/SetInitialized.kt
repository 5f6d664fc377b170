/*
 * Sets the initialized flag to true; it takes no argument, so it cannot unset the flag.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setInitialized() {
    this[QuickDrawPreferences.KEY_INITIALIZED] = true
}
