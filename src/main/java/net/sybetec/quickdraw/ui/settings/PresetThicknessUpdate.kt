/*
 * Stores a chosen preset trigger thickness in preferences, then rewrites every detector in the
 * current list with that width.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.runtime.State

import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

internal suspend fun updatePresetThickness(
    preferences: QuickDrawPreferences,
    presetPx: Int,
    db: AppDatabase,
    detectors: State<List<BorderDetectorEntity>>,
) {
    preferences.setTriggerThicknessPx(presetPx)
    // The preference is written before this check, so it is saved even when the list is empty and
    // the batch insert is skipped.
    if (detectors.value.isNotEmpty()) {
        db.borderDetectorDao().insertAll(detectors.value.map { it.copy(width = presetPx) })
    }
}
