/*
 * Stores whether labels are shown in the given mutable preferences, overwriting any earlier value.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setShowLabelsEdit(
    prefs: MutablePreferences,
    show: Boolean
) {
    prefs[QuickDrawPreferences.KEY_SHOW_LABELS] = show
}
