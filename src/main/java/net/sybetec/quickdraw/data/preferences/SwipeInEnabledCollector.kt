/*
 * Turns each Preferences value it receives into the in-swipe flag and passes that Boolean on to
 * the wrapped collector.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * In-swipe enabled flow collector
 */
class SwipeInEnabledCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key gives true, so the swipe counts as enabled until it is set.
        collector.emit(value[QuickDrawPreferences.KEY_SWIPE_IN_ENABLED] ?: true)
    }
}
