/*
 * Saves one new border detector built from fixed default values plus the current trigger
 * thickness, using the detector DAO's insertOrUpdate.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.runtime.State

import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity

/**
 * The width is read from the State once, when called, so later thickness changes do not alter this
 * saved row.
 */
internal suspend fun insertDefaultDetector(db: AppDatabase, triggerThicknessPx: State<Int>) {
    db.borderDetectorDao().insertOrUpdate(
        BorderDetectorEntity(
            isEnabled = true,
            isPortrait = null,
            border = 2,
            width = triggerThicknessPx.value,
            length = 240,
            position = 200,
            action = "1",
            appearance = 1,
            haptic = true,
        ),
    )
}
