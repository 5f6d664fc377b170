package net.sybetec.quickdraw.ui.settings

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAdapter(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws, as with keys. The lambda may return null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
