/*
 * Turns each Preferences value it receives into the trigger zone thickness and passes that Int on
 * to the wrapped collector.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Trigger zone thickness collector
 */
class TriggerThicknessCollector(private val collector: FlowCollector<Int>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key gives 10, so the default thickness applies until a value is stored.
        collector.emit(value[QuickDrawPreferences.KEY_TRIGGER_THICKNESS_PX] ?: 10)
    }
}
