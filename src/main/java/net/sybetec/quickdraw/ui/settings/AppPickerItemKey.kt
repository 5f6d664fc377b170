/*
 * Turns a per-item key function into a key lookup by index into items.
 */
package net.sybetec.quickdraw.ui.settings

internal class AppPickerItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
