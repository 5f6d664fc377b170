/*
 * Deletes the grid cell at a row and column in the table that is currently selected.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.runtime.MutableIntState

import net.sybetec.quickdraw.data.db.AppDatabase

internal suspend fun deleteCellAt(
    db: AppDatabase,
    row: Int,
    col: Int,
    currentSelectedTable: MutableIntState,
) {
    db.gridCellDao()
        .deleteAt(
            currentSelectedTable.intValue,
            row,
            col
        )
}
