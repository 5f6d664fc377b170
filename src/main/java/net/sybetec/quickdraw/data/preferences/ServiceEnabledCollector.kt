package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class ServiceEnabledCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Throws ClassCastException if the upstream flow emits anything other than Preferences.
        val prefs = value as Preferences
        // A missing key counts as enabled, so a store that was never written reports the service
        // on.
        val enabled = prefs[QuickDrawPreferences.KEY_SERVICE_ENABLED] ?: true
        collector.emit(enabled)
    }
}
