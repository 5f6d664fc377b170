/*
 * Content-type function that ignores its argument and always returns null.
 */
package net.sybetec.quickdraw.ui.settings

object AppPickerSheetNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
