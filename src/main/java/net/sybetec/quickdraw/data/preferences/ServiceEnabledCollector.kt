/*
 * Turns each emitted preferences snapshot into the service-enabled flag and passes that flag on to
 * the wrapped collector.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class ServiceEnabledCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A snapshot with no stored flag counts as enabled.
        val enabled = value[QuickDrawPreferences.KEY_SERVICE_ENABLED] ?: true
        collector.emit(enabled)
    }
}
