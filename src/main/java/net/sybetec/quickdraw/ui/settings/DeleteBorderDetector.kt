/*
 * Deletes a border detector from the database, then clears the detector selected for editing.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.runtime.MutableState

import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity

suspend fun deleteBorderDetector(
    db: AppDatabase,
    toDelete: BorderDetectorEntity,
    selectedDetectorForEdit: MutableState<BorderDetectorEntity?>
) {
    db.borderDetectorDao().delete(toDelete)
    // This runs only after the delete succeeds.
    selectedDetectorForEdit.value = null
}
