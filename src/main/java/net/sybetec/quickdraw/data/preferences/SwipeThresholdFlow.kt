/*
 * Adapts a Preferences flow to an Int flow: each collect runs the upstream through
 * SwipeThresholdCollector, so an unset key arrives as 24.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SwipeThresholdFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(SwipeThresholdCollector(collector))
    }
}
