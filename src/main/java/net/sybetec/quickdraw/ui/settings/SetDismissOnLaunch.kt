/*
 * Suspending pass-through that stores the dismiss-on-launch flag in the preferences.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

suspend fun setDismissOnLaunch(prefs: QuickDrawPreferences, value: Boolean) {
    prefs.setDismissOnLaunch(value)
}
