package net.sybetec.quickdraw.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stands in for an app icon that could not be loaded.
 */
@Composable
internal fun AppPickerSheetPlaceholderIcon() {
    Icon(
        Icons.Default.Apps,
        contentDescription = null,
        modifier = Modifier.padding(10.dp),
        tint = MaterialTheme.colorScheme.onPrimaryContainer
    )
}
