/*
 * Closed set of overlay targets; a `when` over it must handle all five kinds, or use an else
 * branch.
 */
package net.sybetec.quickdraw.ui.overlay

import net.sybetec.quickdraw.data.db.entities.GridCellEntity

internal sealed interface HoverTarget {
    /**
     * `cell` may be null, so a row and column can be targeted without a stored cell.
     */
    data class Cell(val row: Int, val col: Int, val cell: GridCellEntity?) : HoverTarget
    data class TableTab(val tableId: Int) : HoverTarget
    data class SystemAction(val actionId: Int) : HoverTarget
    data object Settings : HoverTarget
    data object Close : HoverTarget
}
