package net.sybetec.quickdraw.ui.settings

// Default per-item lambda for list items: yields no value for any item.
object DefaultItemContentType : (Any?) -> Any? {
    /**
     * A stateless singleton, so one shared instance serves every list.
     */
    override fun invoke(item: Any?): Any? = null
}
