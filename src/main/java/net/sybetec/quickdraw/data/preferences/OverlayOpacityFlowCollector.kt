package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class OverlayOpacityFlowCollector(
    private val downstream: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unset opacity emits 1f, and stored values pass through unclamped.
        downstream.emit(
            value[QuickDrawPreferences.KEY_OVERLAY_OPACITY] ?: 1f
        )
    }
}
