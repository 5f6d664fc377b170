/*
 * Maps stored integer codes, which are not contiguous, to quick panel cell content kinds.
 */
package net.sybetec.quickdraw.model

/**
 * 快捷面板格内容类型枚举
 */
enum class CellType(val value: Int) {
    EMPTY(0),
    APP(1),
    SHORTCUT(2),
    ACTIVITY(3),
    GRID_FOLDER(4),
    ALT_TAB(10),
    BACK(11),
    HOME(12),
    RECENT_APPS(13),
    SYSTEM_BACK(40),
    SYSTEM_RECENTS(41),
    SYSTEM_NOTIFICATIONS(44),
    SYSTEM_QUICK_SETTINGS(46);

    companion object {
        fun fromValue(value: Int): CellType {
            // An unmatched code such as 5 yields APP, not EMPTY.
            return entries.find { it.value == value } ?: APP
        }
    }
}
