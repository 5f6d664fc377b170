/*
 * Draws one settings row for a border detector: a title from the side's name, a summary of its
 * size and placement, and an on/off switch. Toggles are saved through updateDetectorEnabled in a
 * coroutine on the passed scope, unless the Pro gate raises showProDialog instead.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity
import net.sybetec.quickdraw.model.BorderSide

@Composable
fun ColumnScope.DetectorRow(
    detector: BorderDetectorEntity,
    isProOrTrialActive: State<Boolean>,
    detectors: State<List<BorderDetectorEntity>>,
    scope: CoroutineScope,
    db: AppDatabase,
    side: BorderSide,
    orientationText: String,
    triggerThicknessPx: State<Int>,
    showProDialog: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                text = "${side.name} Edge Trigger",
                style = MaterialTheme.typography.bodyLarge
            )
            // Null fields fall back to defaults: width to the shared trigger thickness, length to
            // 240 and offset to 200, so a detector with only width 30 set reads "Thickness: 30px |
            // Length: 240dp | Offset: 200dp" followed by the orientation text.
            Text(
                text = "Thickness: ${detector.width ?: triggerThicknessPx.value}px | Length: ${detector.length ?: 240}dp | Offset: ${detector.position ?: 200}dp • $orientationText",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Switch(
            checked = detector.isEnabled ?: true,
            onCheckedChange = { checked ->
                // Without Pro or an active trial, only one detector may be enabled at a time.
                if (checked && !isProOrTrialActive.value && detectors.value.count { it.isEnabled == true } >= 1) {
                    // Reached only when enabling; with one detector already on and no Pro or
                    // trial, the dialog opens and nothing is saved.
                    showProDialog.value = true
                } else {
                    // Turning a switch off is always saved, and the write runs outside the click
                    // handler on the caller's scope.
                    scope.launch {
                        updateDetectorEnabled(db, detector, checked)
                    }
                }
            },
        )
    }
}
