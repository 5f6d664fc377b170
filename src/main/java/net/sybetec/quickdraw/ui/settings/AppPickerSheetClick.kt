package net.sybetec.quickdraw.ui.settings

import net.sybetec.quickdraw.data.db.entities.InstalledAppEntity
import net.sybetec.quickdraw.model.CellType

/**
 * Click handler of an installed-app row: hands the app to the picker as an APP cell, with its
 * launch intent (or package name) as intentUri and its package name as action.
 */
internal class AppPickerSheetClick(
    private val onSelectCellItem: (Int, String, String, String) -> Unit,
    private val item: InstalledAppEntity,
) : () -> Unit {
    override fun invoke() {
        onSelectCellItem(
            CellType.APP.value,
            item.label.orEmpty(),
            item.intent ?: item.packageName.orEmpty(),
            item.packageName.orEmpty()
        )
    }
}
