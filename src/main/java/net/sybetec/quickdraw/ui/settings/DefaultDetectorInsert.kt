package net.sybetec.quickdraw.ui.settings

import androidx.compose.runtime.State

import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity

/**
 * The thickness State is read once here, so later changes do not touch this row.
 */
internal suspend fun insertDefaultDetector(db: AppDatabase, triggerThicknessPx: State<Int>) {
    db.borderDetectorDao().insertOrUpdate(
        BorderDetectorEntity(
            enabled = true,
            name = null,
            mode = 2,
            triggerThicknessPx = triggerThicknessPx.value,
            maxWidthPx = 240,
            maxHeightPx = 200,
            cameraId = "1",
            priority = 1,
            isDefault = true,
        ),
    )
}
