/*
 * Stores the service-enabled flag, then starts or stops EdgeDetectorService to match it.
 */
package net.sybetec.quickdraw.ui.settings

import android.content.Context
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences
import net.sybetec.quickdraw.service.EdgeDetectorService

suspend fun setServiceEnabled(
    prefs: QuickDrawPreferences, 
    enabled: Boolean, 
    context: Context
) {
    // The flag is written first, so it is already stored when the service starts or stops.
    prefs.setServiceEnabled(enabled)
    if (enabled) {
        EdgeDetectorService.start(context)
    } else {
        EdgeDetectorService.stop(context)
    }
}
