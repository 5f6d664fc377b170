/*
 * Renders one code/label pair from the constructor's list as a tappable card in a lazy list. A tap
 * passes the label first and the code second to the callback, the reverse of the pair's order.
 * AppPickerPairLabel draws the card's contents.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Lazy-list card row for a code/label pair.
 */
internal class AppPickerPairRow(
    private val items: List<Pair<Int, String>>,
    private val onSelectCellItem: (String, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Destructuring follows Pair order, so the first value is the Int code and the second is
        // the String label.
        val (code, label) = items[index]

        // The card background is the surface variant colour at half alpha (0.5f). Clipping before
        // clickable keeps the ripple inside the 12.dp corners.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { onSelectCellItem(label, code) },
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            )
        ) {
            AppPickerPairLabel(label, code)
        }
    }
}
