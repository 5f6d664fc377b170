/*
 * Stores the overlay opacity exactly as given, with no range check or clamping.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setOverlayOpacity(opacity: Float) {
    this[QuickDrawPreferences.KEY_OVERLAY_OPACITY] = opacity
}
