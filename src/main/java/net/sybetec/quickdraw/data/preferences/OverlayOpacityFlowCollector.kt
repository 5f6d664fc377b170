package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class OverlayOpacityFlowCollector<T>(
    private val downstream: FlowCollector<Float>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Non-Preferences values throw ClassCastException; unset opacity emits 1f, and stored
        // values pass through unclamped.
        val preferences = value as Preferences
        downstream.emit(
            preferences[QuickDrawPreferences.KEY_OVERLAY_OPACITY] ?: 1f
        )
    }
}
