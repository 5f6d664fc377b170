package net.sybetec.quickdraw.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.sybetec.quickdraw.util.SystemActionItem

/**
 * The action's own icon; decorative, as the name is shown beside it.
 */
@Composable
internal fun AppPickerActionIcon(item: SystemActionItem) {
    Icon(
        item.icon,
        contentDescription = null,
        modifier = Modifier.padding(10.dp),
        tint = MaterialTheme.colorScheme.onSecondaryContainer
    )
}
