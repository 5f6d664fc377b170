/*
 * Adapts an item-based content-type function to the index-based form that lazy lists take.
 */
package net.sybetec.quickdraw.ui.settings

internal class AppPickerItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
