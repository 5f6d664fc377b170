/*
 * Maps each preferences snapshot to the stored first install time, emitting 0 when none is stored,
 * with one emission per upstream snapshot.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesFirstInstallTimeFlow(private val source: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect { preferences ->
            collector.emit(preferences[QuickDrawPreferences.KEY_FIRST_INSTALL_TIME] ?: 0L)
        }
    }
}
