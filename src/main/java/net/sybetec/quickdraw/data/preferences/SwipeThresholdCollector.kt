/*
 * Maps each Preferences snapshot to the swipe threshold, emitting 24 downstream whenever the key
 * holds no value.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SwipeThresholdCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[QuickDrawPreferences.KEY_SWIPE_THRESHOLD] ?: 24)
    }
}
