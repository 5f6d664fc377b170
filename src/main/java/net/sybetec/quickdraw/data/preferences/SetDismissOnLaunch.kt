/*
 * Stores the given flag under the dismiss-on-launch key, overwriting any earlier value.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDismissOnLaunch(dismiss: Boolean) {
    this[QuickDrawPreferences.KEY_DISMISS_ON_LAUNCH] = dismiss
}
