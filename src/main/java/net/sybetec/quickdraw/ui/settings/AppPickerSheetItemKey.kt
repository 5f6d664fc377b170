/*
 * Turns a per-entity key function into an index lookup; index must lie within items.
 */
package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.db.entities.InstalledAppEntity

class AppPickerSheetItemKey(
    private val key: (InstalledAppEntity) -> Any,
    private val items: List<InstalledAppEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
