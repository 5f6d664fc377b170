/*
 * Draws one row of an app picker list from an index. It looks up the InstalledAppEntity, loads its
 * icon once per package name, and shows that icon, or a placeholder, beside the label and package
 * name. The class holds the list, the selection callback and a Context. A lazy list calls invoke
 * by index, so the index must lie within items. A tap goes through an AppPickerSheetClick built
 * from the callback and the entity.
 */
package net.sybetec.quickdraw.ui.settings

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import net.sybetec.quickdraw.data.db.entities.InstalledAppEntity
import net.sybetec.quickdraw.util.PackageUtils

class AppPickerSheetItemContent(
    private val items: List<InstalledAppEntity>,
    private val onSelectCellItem: (Int, String, String, String) -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on packageName, so the icon lookup runs again only when a different package
        // appears at this index, not on every recomposition. A null packageName skips the lookup
        // and leaves icon null.
        val icon = remember(item.packageName) {
            item.packageName?.let { PackageUtils.getAppIcon(context, it) }
        }
        // The clip comes before clickable so the ripple follows the 12 dp corners. Padding comes
        // after clickable, so the 10 dp inset is also inside the tap area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = remember(onSelectCellItem, item) { AppPickerSheetClick(onSelectCellItem, item) })
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (icon != null) {
                // The drawable is rasterised to 96 by 96 pixels and then scaled into 44 dp. The
                // label, or an empty string when it is null, is the content description.
                Image(
                    icon.toBitmap(96, 96).asImageBitmap(),
                    item.label.orEmpty(),
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                )
            }
            else {
                // Same 44 dp size and 10 dp corners as the icon, so rows line up whether or not an
                // icon was found.
                Surface(
                    modifier = Modifier.size(44.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                    shape = RoundedCornerShape(10.dp)
                ) {
                    AppPickerSheetPlaceholderIcon()
                }
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text the width left after the icon and spacer, so long text
            // ends in an ellipsis and the row does not grow wider.
            Column(Modifier.weight(1f)) {
                Text(
                    item.label.orEmpty(),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A null packageName still renders an empty single line.
                Text(
                    item.packageName.orEmpty(),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
