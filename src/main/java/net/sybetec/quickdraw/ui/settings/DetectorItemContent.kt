/*
 * Renders one border detector from a list as a clickable rounded card. It works out the detector's
 * bound screen side and an orientation label from the entity. A tap selects the detector for
 * editing. The remaining state, coroutine scope and database go on to DetectorRow, which draws the
 * card's contents.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity
import net.sybetec.quickdraw.model.BorderSide

@Composable
fun LazyItemScope.DetectorItemContent(
    items: List<BorderDetectorEntity>,
    index: Int,
    selectedDetectorForEdit: MutableState<BorderDetectorEntity?>,
    isProOrTrialActive: State<Boolean>,
    detectors: State<List<BorderDetectorEntity>>,
    scope: CoroutineScope,
    db: AppDatabase,
    triggerThicknessPx: State<Int>,
    showProDialog: MutableState<Boolean>
) {
    val det = items[index]
    // A null border falls back to 0 before the lookup, so a detector with no stored side gets
    // whatever side BorderSide assigns to 0.
    val boundSide = BorderSide.fromValue(det.border ?: 0)
    // isPortrait has three states: null means the detector applies in both orientations.
    val orientationLabel = when (det.isPortrait) {
        true -> "Vertical Only"
        false -> "Horizontal Only"
        null -> "Both Orientations"
    }

    // The clip and the shape use the same 16dp radius, so the click ripple stays inside the
    // rounded card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(
                onClick = remember(det) { SelectDetectorForEdit(det, selectedDetectorForEdit) }
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        )
    ) {
        DetectorRow(
            detector = det,
            isProOrTrialActive = isProOrTrialActive,
            detectors = detectors,
            scope = scope,
            db = db,
            side = boundSide,
            orientationText = orientationLabel,
            triggerThicknessPx = triggerThicknessPx,
            showProDialog = showProDialog
        )
    }
}
