/*
 * Adapts a Preferences flow to an Int flow: each collect starts its own upstream collection
 * through IconSizeCollector, which supplies 48 when the key is unset.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IconSizeFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(IconSizeCollector(collector))
    }
}
