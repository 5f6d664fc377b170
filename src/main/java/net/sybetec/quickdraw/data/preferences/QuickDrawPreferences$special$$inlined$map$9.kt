package net.sybetec.quickdraw.data.preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: nothing runs until collected, and each collect call starts its own upstream
 * collection.
 */
class `QuickDrawPreferences$special$$inlined$map$9`(
    private val upstream: Flow<Any?>
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each upstream value is mapped and forwarded by the wrapping collector
        upstream.collect(`QuickDrawPreferences$special$$inlined$map$9$2`(collector))
    }
}
