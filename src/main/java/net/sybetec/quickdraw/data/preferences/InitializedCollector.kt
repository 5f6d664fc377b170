/*
 * Turns each Preferences snapshot into the KEY_INITIALIZED flag and passes it to the wrapped
 * Boolean collector.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class InitializedCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false, and every snapshot is re-emitted even when the flag is
        // unchanged.
        collector.emit(value[QuickDrawPreferences.KEY_INITIALIZED] ?: false)
    }
}
