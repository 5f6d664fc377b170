/*
 * Adapts a Preferences flow into a Float flow of the overlay opacity, leaving the key lookup and
 * default to OverlayOpacityFlowCollector.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OverlayOpacityFlow(
    private val upstream: Flow<Preferences>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(OverlayOpacityFlowCollector(collector))
    }
}
