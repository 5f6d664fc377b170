/*
 * Shows a dialog that edits one border detector record. Each field is copied once into local
 * Compose state, with a default when the stored value is null. The controls change only that local
 * state. Save passes a copy of the record with the edited values to onSave. Delete passes the
 * record as it was received to onDelete. Cancel and tapping outside call onDismiss. The dialog
 * stays on screen for as long as the caller keeps calling this function, so each callback must
 * remove it if it should close.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.round
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity
import net.sybetec.quickdraw.model.BorderSide

/**
 * The state below is remembered without a key. If a different detector is passed while the dialog
 * stays composed, the controls keep the values read from the first one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BorderConfigDialog(
    detector: BorderDetectorEntity,
    onSave: (BorderDetectorEntity) -> Unit,
    onDelete: (BorderDetectorEntity) -> Unit,
    onDismiss: () -> Unit
) {
    // A null isEnabled is shown, and saved, as enabled.
    var enabled by remember { mutableStateOf(detector.isEnabled ?: true) }

    // Remember variables corresponding to fields
    var border by remember { mutableStateOf(BorderSide.fromValue(detector.border ?: 0)) }
    // This state is kept nullable on purpose. Null means Auto, true means Portrait and false means
    // Landscape. Each value selects exactly one of the three orientation chips below.
    val isPortraitState = remember { mutableStateOf(detector.isPortrait) } // Nullable state

    // A null width becomes 10. The width is clamped to 1..80 to match the thickness slider, so a
    // stored 120 appears as 80 and is saved as 80.
    var width by remember { mutableStateOf((detector.width ?: 10).coerceIn(1, 80).toFloat()) }
    // Length and position are not clamped to their slider ranges. A stored value outside a range,
    // such as length 500, is saved back as is unless that slider is moved.
    var length by remember { mutableStateOf((detector.length ?: 240).toFloat()) }
    var position by remember { mutableStateOf((detector.position ?: 200).toFloat()) }
    // Only 0 and 1 are produced by the indicator switch. Any other stored value shows the switch
    // off and is saved unchanged until the switch is toggled.
    var appearance by remember { mutableStateOf(detector.appearance ?: 0) }
    var isHaptic by remember { mutableStateOf(detector.haptic ?: true) }

    val shape = RoundedCornerShape(24.dp)

    // On Save, only the edited fields are replaced through copy; all other fields of detector
    // carry over. The three float sliders are converted back with toInt.
    AlertDialog(
        onDismissRequest = { onDismiss() },
        title = { Text("Edge Trigger Configuration") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())) {
                // Enabled/disabled switch
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Enable Trigger")
                    Switch(checked = enabled, onCheckedChange = { enabled = it })
                }

                // Screen Edge selection
                Text("Screen Edge", style = MaterialTheme.typography.labelMedium)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // There is one chip per BorderSide entry, and each label is the enum name with
                    // only its first letter capitalised. The chosen side is stored back through
                    // its value property.
                    BorderSide.entries.forEach { side ->
                        val selected = border == side
                        FilterChip(
                            selected = selected,
                            onClick = { border = side },
                            label = { Text(side.name.lowercase().replaceFirstChar { it.uppercase() }) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                // Portrait vs landscape matching
                Text("Device Orientation", style = MaterialTheme.typography.labelMedium)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(
                        selected = isPortraitState.value == null,
                        onClick = { isPortraitState.value = null },
                        label = { Text("Auto") },
                        modifier = Modifier.weight(1f)
                    )
                    FilterChip(
                        selected = isPortraitState.value == true,
                        onClick = { isPortraitState.value = true },
                        label = { Text("Portrait") },
                        modifier = Modifier.weight(1f)
                    )
                    FilterChip(
                        selected = isPortraitState.value == false,
                        onClick = { isPortraitState.value = false },
                        label = { Text("Landscape") },
                        modifier = Modifier.weight(1f)
                    )
                }
                // Thickness Slider
                Text("Trigger Zone Thickness: ${width.toInt()} px")
                // steps = 78 yields 80 stops across 1..80, one per whole pixel. Rounding keeps the
                // value a whole number, so the label and the preset chips match it exactly.
                Slider(value = width, onValueChange = { width = round(it) }, valueRange = 1f..80f, steps = 78)

                // Thickness presets
                val thicknessOptions = listOf(1, 2, 4, 8, 10, 12)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A preset chip is selected when the truncated width equals it. For example,
                    // width 8f selects "8px", and dragging to 9 leaves every chip unselected.
                    thicknessOptions.forEach { opt ->
                        val selected = width.toInt() == opt
                        FilterChip(
                            selected = selected,
                            onClick = { width = opt.toFloat() },
                            label = { Text("${opt}px") },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                // Length Slider
                Text("Length: ${length.toInt()} dp")
                // steps = 14 yields 16 stops spaced 350/15 ≈ 23.33 apart, so values are
                // fractional. For example, 123.33 is shown and saved as 123.
                Slider(value = length, onValueChange = { length = it }, valueRange = 100f..450f, steps = 14)

                // Position (offset along screen side)
                Text("Position Offset: ${position.toInt()} dp")
                // steps = 29 yields 31 stops spaced 580/30 ≈ 19.33 apart. For example, the second
                // stop, 39.33, is shown and saved as 39.
                Slider(value = position, onValueChange = { position = it }, valueRange = 20f..600f, steps = 29)

                // Visual indicator
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Show Indicator Bar")
                    // The indicator switch maps on to 1 and off to 0.
                    Switch(checked = appearance == 1, onCheckedChange = { appearance = if (it) 1 else 0 })
                }

                // Haptic feedback
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Haptic Feedback on Touch")
                    Switch(checked = isHaptic, onCheckedChange = { isHaptic = it })
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                onSave(
                    detector.copy(
                        isEnabled = enabled,
                        isPortrait = isPortraitState.value,
                        border = border.value,
                        width = width.toInt(),
                        length = length.toInt(),
                        position = position.toInt(),
                        appearance = appearance,
                        haptic = isHaptic
                    )
                )
            }) {
                Text("Save")
            }
        },
        dismissButton = {
            Row {
                // Delete ignores any unsaved edits and hands over the original detector.
                TextButton(
                    onClick = { onDelete(detector) },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    Text("Delete Trigger")
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Cancel discards edits simply by not calling onSave. The changes exist only in
                // this dialog's remembered state.
                TextButton(onClick = { onDismiss() }) {
                    Text("Cancel")
                }
            }
        },
        shape = shape
    )
}
