/*
 * Inverts the stored Pro flag based on the Compose state's current value: true there stores false.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.runtime.State
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

suspend fun toggleProUnlocked(prefs: QuickDrawPreferences, isProUnlockedState: State<Boolean>) {
    val isProUnlockedNow = isProUnlockedState.value
    prefs.setProUnlocked(!isProUnlockedNow)
}
