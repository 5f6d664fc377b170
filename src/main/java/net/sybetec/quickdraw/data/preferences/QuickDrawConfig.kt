package net.sybetec.quickdraw.data.preferences

/**
 * Bounds that QuickDrawPreferences.setGridDimensions clamps the row and column counts to.
 */
object QuickDrawConfig {
    const val MIN_GRID_SIZE = 3
    const val MAX_GRID_SIZE = 9
}
