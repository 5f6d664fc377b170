package net.sybetec.quickdraw.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.sybetec.quickdraw.model.CellType
import net.sybetec.quickdraw.util.SystemActionUtils

/**
 * Body of a table/folder card: the folder icon and the table's label.
 */
@Composable
internal fun AppPickerPairLabel(label: String, code: Int) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            SystemActionUtils.getIconForType(CellType.GRID_FOLDER.value),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(14.dp))
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}
