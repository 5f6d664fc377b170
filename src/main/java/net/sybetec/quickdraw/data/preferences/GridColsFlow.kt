/*
 * Maps each preferences snapshot to the stored grid column count, falling back to 9 when the key
 * is absent.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GridColsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Emits once per upstream snapshot, including when the count has not changed.
        upstream.collect { prefs ->
            collector.emit(prefs[QuickDrawPreferences.KEY_GRID_COLS] ?: 9)
        }
    }
}
