package net.sybetec.quickdraw.util

import java.util.concurrent.ConcurrentHashMap

import net.sybetec.quickdraw.data.db.entities.GridCellEntity

/**
 * Static in-memory cache of grid cells, keyed by an integer table ID.
 */
object GridCellCache {
    val tableCells = ConcurrentHashMap<Int, List<GridCellEntity>>()
}
