/*
 * Adapts a Preferences flow into a Boolean flow of the show-labels setting, with
 * ShowLabelsFlowCollector doing the key lookup for each snapshot.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowLabelsFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ShowLabelsFlowCollector(collector))
    }
}
