/*
 * Stores the icon scale unchanged; unlike grid width, no clamping is applied.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setIconScale(scale: Float) {
    this[QuickDrawPreferences.KEY_ICON_SCALE] = scale
}
