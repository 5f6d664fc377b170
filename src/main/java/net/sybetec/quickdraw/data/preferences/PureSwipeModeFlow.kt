/*
 * Each collect subscribes upstream anew, passing every Preferences emission to
 * PureSwipeModeCollector as one Boolean.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PureSwipeModeFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PureSwipeModeCollector(collector))
    }
}
