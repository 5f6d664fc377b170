/*
 * Maps the upstream Preferences flow to the up-swipe flag, so each snapshot upstream emits
 * produces exactly one Boolean downstream.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Up-swipe enabled (default true).
 */
class SwipeUpEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect {
            // An unset key emits true; equal values in a row are still emitted each time.
            collector.emit(it[QuickDrawPreferences.KEY_SWIPE_UP_ENABLED] ?: true)
        }
    }
}
