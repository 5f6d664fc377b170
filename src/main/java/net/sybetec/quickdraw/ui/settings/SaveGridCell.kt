/*
 * Writes one grid cell's launch settings into the currently selected table, then closes the app
 * picker and clears the targeted cell.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.db.entities.GridCellEntity

suspend fun saveGridCell(
    row: Int,
    col: Int,
    type: Int,
    name: String,
    intentUri: String,
    action: String,
    db: AppDatabase,
    currentSelectedTable: MutableIntState,
    showAppPicker: MutableState<Boolean>,
    targetCellCoords: MutableState<Pair<Int, Int>?>
) {
    db.gridCellDao().insertOrUpdate(
        GridCellEntity(
            tableId = currentSelectedTable.intValue,
            row = row,
            column = col,
            type = type,
            name = name,
            intentUri = intentUri,
            action = action
        )
    )
    // The picker is reset only after the write returns; a failing write leaves it open on the same
    // cell.
    showAppPicker.value = false
    targetCellCoords.value = null
}
