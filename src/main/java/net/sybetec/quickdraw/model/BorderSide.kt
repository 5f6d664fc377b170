/*
 * Maps stored integer codes 0 to 3 to screen edges, and fromValue returns LEFT for any unknown
 * code.
 */
package net.sybetec.quickdraw.model

/**
 * 边缘（侧边）枚举
 */
enum class BorderSide(val value: Int) {
    LEFT(0),
    TOP(1),
    RIGHT(2),
    BOTTOM(3);

    companion object {
        fun fromValue(value: Int): BorderSide {
            return entries.find { it.value == value } ?: LEFT
        }
    }
}
