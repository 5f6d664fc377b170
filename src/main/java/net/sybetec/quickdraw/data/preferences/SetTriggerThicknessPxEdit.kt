/*
 * Stores the trigger thickness in pixels, clamped into the range 1 to 150.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setTriggerThicknessPxEdit(
    prefs: MutablePreferences,
    px: Int
) {
    // For example, 0 is stored as 1 and 200 as 150.
    prefs[QuickDrawPreferences.KEY_TRIGGER_THICKNESS_PX] = px.coerceIn(
        1,
        150
    )
}
