package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: nothing runs until collected, and each collect call starts its own upstream
 * collection.
 */
class TriggerThicknessFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each upstream value is mapped and forwarded by the wrapping collector
        upstream.collect(TriggerThicknessCollector(collector))
    }
}
