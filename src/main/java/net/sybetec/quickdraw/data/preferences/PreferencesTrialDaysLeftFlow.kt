/*
 * Turns each preferences snapshot into trial days left, from 0 to 28, computed against the clock
 * when the snapshot arrives.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesTrialDaysLeftFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect { preferences ->
            val firstInstallTime = preferences[QuickDrawPreferences.KEY_FIRST_INSTALL_TIME] ?: 0L
            // No recorded install time shows the full trial.
            val daysLeft = if (firstInstallTime == 0L) {
                28
            } else {
                // 28-day trial (2419200000 ms), counted in whole days of 86400000 ms, rounded up.
                val remaining = 2419200000L - (System.currentTimeMillis() - firstInstallTime)
                // Example: 1.5 days remaining gives 129600000 / 86400000 = 1, plus 1 = 2; an
                // install time later than now would exceed 28 and is capped by coerceIn.
                if (remaining <= 0L) 0 else ((remaining / 86400000L) + 1)
                    .toInt()
                    .coerceIn(0, 28)
            }
            collector.emit(daysLeft)
        }
    }
}
