/*
 * Reads the show-labels key from each Preferences snapshot and passes the result downstream, so an
 * unset key and a stored false look the same.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowLabelsFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits false.
        downstream.emit(
            value[QuickDrawPreferences.KEY_SHOW_LABELS] ?: false
        )
    }
}
