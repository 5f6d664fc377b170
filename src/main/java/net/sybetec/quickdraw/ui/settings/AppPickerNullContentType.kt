/*
 * Gives every item null as its content type, so all items share one type.
 */
package net.sybetec.quickdraw.ui.settings

internal object AppPickerNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
