/*
 * Saves an edited border detector and closes its editor.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.runtime.MutableState

import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

suspend fun saveBorderDetector(
    updated: BorderDetectorEntity,
    db: AppDatabase,
    prefs: QuickDrawPreferences,
    selectedDetectorForEdit: MutableState<BorderDetectorEntity?>
) {
    // A non-null width is also stored as the trigger thickness preference before the database
    // write. A null width leaves that preference unchanged.
    updated.width?.let { prefs.setTriggerThicknessPx(it) }
    db.borderDetectorDao().insertOrUpdate(updated)
    selectedDetectorForEdit.value = null
}
