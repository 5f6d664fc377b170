/*
 * Writes the Pro-unlocked flag into the given mutable preferences, replacing any stored value.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setProUnlockedEdit(
    prefs: MutablePreferences,
    unlocked: Boolean
) {
    prefs[QuickDrawPreferences.KEY_PRO_UNLOCKED] = unlocked
}
