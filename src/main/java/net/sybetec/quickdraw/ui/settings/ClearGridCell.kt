/*
 * Removes one grid cell from the database and resets the picker state that pointed at it.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import net.sybetec.quickdraw.data.db.AppDatabase

suspend fun clearGridCell(
    db: AppDatabase,
    row: Int,
    col: Int,
    currentSelectedTable: MutableIntState,
    showAppPicker: MutableState<Boolean>,
    targetCellCoords: MutableState<Pair<Int, Int>?>
) {
    db.gridCellDao().deleteAt(currentSelectedTable.intValue, row, col)
    // The picker is reset only after the delete returns, so a failing delete leaves it open.
    showAppPicker.value = false
    targetCellCoords.value = null
}
