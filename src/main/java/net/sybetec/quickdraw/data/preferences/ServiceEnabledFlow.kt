/*
 * Adapts a Preferences flow to a Boolean flow: each collect runs the upstream through a new
 * ServiceEnabledCollector that wraps the caller's collector.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServiceEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ServiceEnabledCollector(collector))
    }
}
