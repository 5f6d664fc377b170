/*
 * Exposes an untyped flow as a Flow<Int> by collecting it through a MappedIntCollector22 that
 * wraps the downstream collector.
 */
package net.sybetec.quickdraw.data.preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedIntFlow22(
    private val upstream: Flow<Any?>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(MappedIntCollector22(collector))
    }
}
