package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class IconScaleFlowCollector<T>(
    private val downstream: FlowCollector<Float>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Non-Preferences values throw ClassCastException; unset scale emits 0.85f, and stored
        // values pass through unchanged.
        val preferences = value as Preferences
        downstream.emit(
            preferences[QuickDrawPreferences.KEY_ICON_SCALE] ?: 0.85f
        )
    }
}
