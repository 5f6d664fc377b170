/*
 * A no-argument callback object that, when run, marks its detector as the one being edited by
 * writing it into the shared mutable state.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.runtime.MutableState

import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity

internal class SelectDetectorForEdit(
    private val detector: BorderDetectorEntity,
    private val selectedDetectorForEdit: MutableState<BorderDetectorEntity?>,
) : () -> Unit {
    override fun invoke() {
        selectedDetectorForEdit.value = detector
    }
}
