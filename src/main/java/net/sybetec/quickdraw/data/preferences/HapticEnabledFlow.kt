/*
 * Maps a Preferences flow to Booleans: each collect wraps the caller's collector in a fresh
 * HapticEnabledCollector, so every upstream snapshot yields exactly one value.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HapticEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HapticEnabledCollector(collector))
    }
}
