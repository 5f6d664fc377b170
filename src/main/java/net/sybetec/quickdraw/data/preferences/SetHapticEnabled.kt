/*
 * Stores the given boolean under the haptic-enabled key, replacing any earlier value.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setHapticEnabled(enabled: Boolean) {
    this[QuickDrawPreferences.KEY_HAPTIC_ENABLED] = enabled
}
