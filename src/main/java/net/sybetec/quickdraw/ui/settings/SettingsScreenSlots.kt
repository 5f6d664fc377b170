/*
 * Supplies fixed pieces of Compose UI as stored lambda values, so a settings screen can hand the
 * same instances to title, icon, button and list-item slots instead of building new lambdas on
 * every recomposition. None of the lambdas captures outside state; each one reads only
 * MaterialTheme's typography and color scheme from the current composition. The button bodies are
 * RowScope extensions because Material 3 button content slots take that type. The about block is a
 * LazyItemScope extension, so it can only be emitted from inside a lazy list item. Nothing is
 * shared between the values, and they can be used in any order.
 */
package net.sybetec.quickdraw.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the settings screen.
object SettingsScreenSlots {
    internal val launcherTitle: @Composable () -> Unit = {
        Text(text = "QuickDraw Launcher")
    }

    /**
     * The icon has a null contentDescription, so accessibility services read only the text label
     * that follows it. The 4.dp spacer keeps the icon and the label apart inside the button's row.
     */
    internal val testButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null)
        Spacer(modifier = Modifier.width(4.dp))
        Text("Test")
    }

    internal val grantButtonContent: @Composable RowScope.() -> Unit = {
        Text("Grant")
    }

    internal val grantedText: @Composable () -> Unit = {
        Text("Granted")
    }

    /**
     * With a null contentDescription, this check mark is decorative and is not announced on its
     * own.
     */
    internal val grantedCheckIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Check, contentDescription = null)
    }

    internal val enableButtonContent: @Composable RowScope.() -> Unit = {
        Text("Enable")
    }

    internal val activeText: @Composable () -> Unit = {
        Text("Active")
    }

    internal val activeCheckIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Check, contentDescription = null)
    }

    /**
     * Uses the same icon, spacer and label layout as testButtonContent, so the buttons look
     * consistent.
     */
    internal val exportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, contentDescription = null)
        Spacer(modifier = Modifier.width(4.dp))
        Text("Export")
    }

    internal val restoreButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null)
        Spacer(modifier = Modifier.width(4.dp))
        Text("Restore")
    }

    /**
     * The Column fills the item's width, pads 12.dp above and below, and centers both lines. The
     * 16.dp spacer sits outside the Column, so it adds space after the padded block inside the
     * same lazy item, making 28.dp of space below the last line.
     */
    internal val aboutItemContent: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // bodySmall in onSurfaceVariant keeps the first line muted.
            Text(
                text = "QuickDraw Launcher v1.0.0",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // A 2.dp gap keeps the two lines visually grouped.
            Spacer(modifier = Modifier.height(2.dp))
            // The primary color makes the second line stand out from the muted line above it.
            Text(
                text = "Crafted by Northwind Labs",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
    }

    internal val cancelTextButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * size(36.dp) makes the icon larger than the default Icon size, and the primary tint overrides
     * the default content color.
     */
    internal val starIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Star,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val alreadyBoughtButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Already bought on quickdraw-store.example? Enter Key",
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * labelSmall keeps this button and the two price buttons below it compact.
     */
    internal val expireTrialButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Expire Trial",
            style = MaterialTheme.typography.labelSmall
        )
    }

    internal val day1To14Content: @Composable RowScope.() -> Unit = {
        Text(
            text = "Day 1-14 (£4.99)",
            style = MaterialTheme.typography.labelSmall
        )
    }

    internal val day15PlusContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Day 15+ (£9.99)",
            style = MaterialTheme.typography.labelSmall
        )
    }

    internal val activateProTitle: @Composable () -> Unit = {
        Text(
            text = "Activate QuickDraw Pro",
            style = MaterialTheme.typography.titleLarge
        )
    }

    internal val licenseKeyText: @Composable () -> Unit = {
        Text("License Key")
    }

    /**
     * The placeholder shows the expected key format. The fully qualified call resolves to the same
     * imported Text.
     */
    internal val licenseKeyPlaceholder: @Composable () -> Unit = {
        androidx.compose.material3.Text("QD-ABCD-1234-EF56")
    }

    internal val activateButtonContent: @Composable RowScope.() -> Unit = {
        Text("Activate")
    }

    /**
     * Has the same label as cancelTextButtonContent but is kept as a separate value.
     */
    internal val proDialogCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

}
