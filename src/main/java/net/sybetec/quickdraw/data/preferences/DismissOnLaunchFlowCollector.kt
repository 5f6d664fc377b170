/*
 * Maps each Preferences snapshot to the dismiss-on-launch value and forwards it to the downstream
 * collector, one emission per snapshot.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DismissOnLaunchFlowCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    /**
     * Suspends until the downstream collector returns.
     */
    override suspend fun emit(value: Preferences) {
        // An unset key emits true.
        downstream.emit(
            value[QuickDrawPreferences.KEY_DISMISS_ON_LAUNCH]
                ?: true
        )
    }
}
