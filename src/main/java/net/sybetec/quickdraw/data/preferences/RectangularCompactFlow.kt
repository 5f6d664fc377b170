/*
 * Maps each preferences snapshot to the rectangular compact grid flag, emitting one value per
 * snapshot.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RectangularCompactFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { prefs ->
            collector.emit(
                prefs[QuickDrawPreferences.KEY_GRID_RECTANGULAR_COMPACT] ?: true,
            )
        }
    }
}
