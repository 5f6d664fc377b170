package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class IconScaleFlowCollector(
    private val downstream: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unset scale emits 0.85f, and stored values pass through unchanged.
        downstream.emit(
            value[QuickDrawPreferences.KEY_ICON_SCALE] ?: 0.85f
        )
    }
}
