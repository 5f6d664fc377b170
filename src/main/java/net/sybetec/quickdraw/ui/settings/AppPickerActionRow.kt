/*
 * Renders one system-action entry as a row in a lazy list, fetching it by index from the list
 * given to the constructor. A tap anywhere on the row passes that entry to the selection callback.
 * The row lays out a fixed icon tile, a gap, and a text column that fills the remaining width.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.sybetec.quickdraw.util.SystemActionItem

/**
 * Lazy-list row for a system action: icon, name and a one-line description.
 */
internal class AppPickerActionRow(
    private val items: List<SystemActionItem>,
    private val onSelectCellItem: (SystemActionItem) -> Unit,
) {
    /**
     * Called once per lazy-list item with its position. The index must lie within items, or
     * items[index] throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]

        // Clip comes before clickable so the press ripple stays inside the 12.dp rounded corners.
        // Padding comes after clickable so the 10.dp inset is still part of the tappable area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { onSelectCellItem(item) }
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 44.dp tile keeps the text at the same offset in every row: 10 + 44 + 14 =
            // 68.dp from the row's left edge.
            Surface(
                modifier = Modifier
                    .size(44.dp),
                color = MaterialTheme.colorScheme.secondaryContainer,
                shape = RoundedCornerShape(10.dp),
            ) {
                AppPickerActionIcon(item)
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the column only the width left after the tile and spacer. Long
            // names and descriptions are therefore cut with an ellipsis at one line instead of
            // widening the row.
            Column(
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.name,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = item.description,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
