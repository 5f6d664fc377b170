/*
 * Turns each Preferences snapshot into the KEY_PURE_SWIPE_MODE flag, false when the key is absent,
 * for the wrapped collector.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PureSwipeModeCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[QuickDrawPreferences.KEY_PURE_SWIPE_MODE] ?: false)
    }
}
