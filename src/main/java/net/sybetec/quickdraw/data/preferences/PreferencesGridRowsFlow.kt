/*
 * Maps each preferences snapshot to the stored grid row count, defaulting to 9 when unset, with
 * one emission per upstream snapshot.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesGridRowsFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect { preferences ->
            collector.emit(preferences[QuickDrawPreferences.KEY_GRID_ROWS] ?: 9)
        }
    }
}
