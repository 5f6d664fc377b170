/*
 * Classifies a value into a case index for a two-case type test, Boolean or Number first and
 * String second. Each function rejects an index outside 0 to 2 with IndexOutOfBoundsException via
 * Objects.checkIndex, before the null check, so an invalid index throws even for null.
 */
package net.sybetec.quickdraw.data.backup

import java.util.Objects

// Type dispatch: returns the index of the first matching case at or after the start index,
// -1 for null, -2 if nothing matches
object TypeSwitch {
    @JvmStatic
    fun booleanOrString(value: Any?, index: Int): Int {
        Objects.checkIndex(index, 3)
        if (value == null) {
            return -1
        }
        // Index 0 tests the first type, then falls through to String; index 1 skips it; index 2
        // returns -2. For example, booleanOrString("x", 0) gives 1, while booleanOrString(true, 1)
        // gives -2.
        when (index) {
            0 -> if (value is Boolean) return 0
            1 -> Unit
            else -> return -2
        }
        if (value is String) return 1
        return -2
    }


    @JvmStatic
    fun numberOrString(value: Any?, index: Int): Int {
        Objects.checkIndex(index, 3)
        if (value == null) {
            return -1
        }
        when (index) {
            0 -> if (value is Number) return 0
            1 -> Unit
            else -> return -2
        }
        if (value is String) return 1
        return -2
    }


    @JvmStatic
    fun numberOrString2(value: Any?, index: Int): Int {
        Objects.checkIndex(index, 3)
        if (value == null) {
            return -1
        }
        when (index) {
            0 -> if (value is Number) return 0
            1 -> Unit
            else -> return -2
        }
        if (value is String) return 1
        return -2
    }


    @JvmStatic
    fun booleanOrString2(value: Any?, index: Int): Int {
        Objects.checkIndex(index, 3)
        if (value == null) {
            return -1
        }
        when (index) {
            0 -> if (value is Boolean) return 0
            1 -> Unit
            else -> return -2
        }
        if (value is String) return 1
        return -2
    }

}
