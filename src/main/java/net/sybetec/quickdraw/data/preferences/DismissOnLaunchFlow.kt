/*
 * Turns a Preferences flow into a Boolean flow of the dismiss-on-launch setting.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DismissOnLaunchFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call runs its own upstream collection.
        upstream.collect(DismissOnLaunchFlowCollector(collector))
    }
}
