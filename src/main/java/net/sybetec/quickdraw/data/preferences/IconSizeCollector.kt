/*
 * Maps each Preferences snapshot to the stored icon size, emitting 48 downstream whenever the key
 * holds no value.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class IconSizeCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[QuickDrawPreferences.KEY_ICON_SIZE] ?: 48)
    }
}
