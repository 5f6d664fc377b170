/*
 * Turns each Preferences snapshot into a Boolean for the downstream collector, emitting false
 * whenever the haptic key holds no value.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HapticEnabledCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[QuickDrawPreferences.KEY_HAPTIC_ENABLED] ?: false)
    }
}
