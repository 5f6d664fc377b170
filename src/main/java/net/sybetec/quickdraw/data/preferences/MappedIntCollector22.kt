package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MappedIntCollector22<T>(
    private val downstream: FlowCollector<Int>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Trial days left, as trialDaysRemainingFlow maps them: 0 with Pro, the full trial with no
        // install time, otherwise whole days left rounded down and never below 0.
        val preferences = value as Preferences
        if (preferences[QuickDrawPreferences.KEY_PRO_UNLOCKED] == true) {
            downstream.emit(0)
            return
        }
        val firstInstall = preferences[QuickDrawPreferences.KEY_FIRST_INSTALL_TIME] ?: 0L
        if (firstInstall == 0L) {
            downstream.emit(QuickDrawPreferences.TRIAL_DURATION_DAYS)
            return
        }
        val remainingMs = QuickDrawPreferences.TRIAL_DURATION_MS - (System.currentTimeMillis() - firstInstall)
        downstream.emit(if (remainingMs <= 0) 0 else (remainingMs / (24 * 60 * 60 * 1000L)).toInt())
    }
}
