/*
 * Maps each preferences snapshot to a grid width fraction: the stored value if there is one,
 * otherwise a default chosen from the row count.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GridWidthPercentFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect { prefs ->
            val stored = prefs[QuickDrawPreferences.KEY_GRID_WIDTH_PERCENT]
            // Without a stored width, grids with 9 or more rows default to a wider layout
            val value = when {
                stored != null -> stored
                (prefs[QuickDrawPreferences.KEY_GRID_ROWS] ?: 9) >= 9 -> 0.96f
                else -> 0.86f
            }
            collector.emit(value)
        }
    }
}
