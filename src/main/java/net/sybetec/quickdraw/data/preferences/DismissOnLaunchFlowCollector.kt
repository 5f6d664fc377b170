package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DismissOnLaunchFlowCollector<T>(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not Preferences throws ClassCastException; an unset key emits true.
        val preferences = value as Preferences
        downstream.emit(
            preferences[QuickDrawPreferences.KEY_DISMISS_ON_LAUNCH]
                ?: true
        )
    }
}
