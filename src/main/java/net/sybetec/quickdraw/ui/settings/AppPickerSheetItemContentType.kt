/*
 * Turns a per-entity content-type function into an index-based one by reading items[index] first.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.db.entities.InstalledAppEntity

class AppPickerSheetItemContentType(
    private val contentType: (InstalledAppEntity) -> Any?,
    private val items: List<InstalledAppEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
