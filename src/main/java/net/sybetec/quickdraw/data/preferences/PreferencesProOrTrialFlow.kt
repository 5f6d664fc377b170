/*
 * Reports for each preferences snapshot whether pro features are available: true once unlocked,
 * otherwise true until the trial from first install runs out.
 */
package net.sybetec.quickdraw.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesProOrTrialFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { preferences ->
            if (preferences[QuickDrawPreferences.KEY_PRO_UNLOCKED] == true) {
                collector.emit(true)
            } else {
                // An unset install time (0) keeps the trial open; the clock is read only when a
                // snapshot arrives, so expiry appears on the next preferences change.
                val firstInstallTime = preferences[QuickDrawPreferences.KEY_FIRST_INSTALL_TIME] ?: 0L
                // Trial lasts 28 days (2419200000 ms) from the first install.
                val trialEnded = firstInstallTime != 0L &&
                    System.currentTimeMillis() - firstInstallTime >= 2419200000L
                collector.emit(!trialEnded)
            }
        }
    }
}
