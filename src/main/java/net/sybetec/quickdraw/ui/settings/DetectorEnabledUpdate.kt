/*
 * Turns one detector on or off by saving a copy of it with only isEnabled changed, through
 * insertOrUpdate.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity

internal suspend fun updateDetectorEnabled(
    db: AppDatabase,
    detector: BorderDetectorEntity,
    enabled: Boolean,
) {
    db.borderDetectorDao().insertOrUpdate(detector.copy(isEnabled = enabled))
}
