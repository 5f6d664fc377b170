/*
 * Stores the service-enabled flag in the given mutable preferences; readers treat a missing flag
 * as enabled.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setServiceEnabledEdit(
    prefs: MutablePreferences,
    enabled: Boolean
) {
    prefs[QuickDrawPreferences.KEY_SERVICE_ENABLED] = enabled
}
