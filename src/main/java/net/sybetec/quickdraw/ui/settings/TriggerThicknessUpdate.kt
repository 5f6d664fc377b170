/*
 * Saves a new trigger thickness and applies it as the width of every detector in the current list,
 * the same steps as the preset path.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.runtime.State

import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

internal suspend fun updateTriggerThickness(
    preferences: QuickDrawPreferences,
    newPx: Int,
    db: AppDatabase,
    detectors: State<List<BorderDetectorEntity>>,
) {
    preferences.setTriggerThicknessPx(newPx)
    // Only the width changes; for example, newPx 30 with two detectors writes two copies with
    // width 30, and an empty list writes nothing.
    if (detectors.value.isNotEmpty()) {
        db.borderDetectorDao().insertAll(detectors.value.map { it.copy(width = newPx) })
    }
}
