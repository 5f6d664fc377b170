package net.sybetec.quickdraw.ui.settings

// Maps a list index to the key of the item at that index.
class ItemKeyAdapter(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException. The key lambda receives the item
     * itself.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
