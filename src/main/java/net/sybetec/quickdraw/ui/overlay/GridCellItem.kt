/*
 * Draws one cell of the overlay grid as a rounded, clickable tile whose content depends on the
 * cell entity. A null or EMPTY-type entity shows a faint plus icon. Any other entity shows an
 * icon, picked in order from stored icon bytes, then a launcher icon found by package name, then a
 * vector icon for the cell type, with an optional one-line label under it. Hover and press state
 * set a scale animation and the background and tint colors, and taps and long presses go straight
 * to the caller's callbacks.
 */
package net.sybetec.quickdraw.ui.overlay

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import net.sybetec.quickdraw.data.db.entities.GridCellEntity
import net.sybetec.quickdraw.model.CellType
import net.sybetec.quickdraw.util.PackageUtils
import net.sybetec.quickdraw.util.SystemActionUtils

@Composable
fun GridCellItem(
    entity: GridCellEntity?,
    showLabel: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconScale: Float = 0.85f,
    isHovered: Boolean = false,
    aspectRatio: Float = 1.0f
) {
    val context = LocalContext.current
    // The clickable reports its presses here.
    val interactionSource = remember { MutableInteractionSource() }
    // This is true only while a press is in progress, and it feeds the scale target below.
    val isPressed by interactionSource.collectIsPressedAsState()
    
    // Hover wins over press, so a hovered cell grows to 1.15 even while pressed. Otherwise a press
    // shrinks it to 0.9, and it animates back to 1.0 when neither holds.
    val animatedScale by animateFloatAsState(
        targetValue = if (isHovered) 1.15f else if (isPressed) 0.9f else 1.0f,
        label = "cell_scale"
    )

    // 安全地从 ByteArray 解码 Bitmap
    val cachedBitmap = remember(entity?.iconBytes) {
        // This is keyed on the byte array, so decoding only runs again when the icon bytes change.
        // Null or empty bytes, a null decode result or a thrown exception all give null, which
        // lets the launcher-icon fallback below run.
        entity?.iconBytes?.let { bytes ->
            if (bytes.isNotEmpty()) {
                try {
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                } catch (e: Exception) {
                    null
                }
            } else null
        }
    }

    // 使用动态 Launcher 图标作为兜底获取方案
    val appIconDrawable = remember(cachedBitmap, entity?.intentUri, entity?.type, entity?.action) {
        // 如果已经有 cachedBitmap，就不需要系统获取的 Drawable 了
        if (cachedBitmap != null) return@remember null
        
        // A null entity gives no drawable, so the vector or plus icon is used instead.
        entity?.let { realEntity ->
            // 如果捕获时获取到了包名，优先使用
            val validAction = realEntity.action?.takeIf { it.isNotEmpty() && it.contains(".") }
            // The action counts as a package name only when it is non-empty and contains a dot.
            // Otherwise the intent URI is parsed, and its component's package is preferred over
            // the intent's explicit package. A parse failure gives null.
            val packageName = validAction ?: realEntity.intentUri?.takeIf { it.isNotEmpty() }?.let { uri ->
                try {
                    val intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
                    intent.component?.packageName ?: intent.`package`
                } catch (e: Exception) {
                    null
                }
            }
            
            // The icon is looked up only for a non-empty package name.
            if (!packageName.isNullOrEmpty()) {
                PackageUtils.getAppIcon(context, packageName)
            } else null
        }
    }

    // A hovered cell uses primaryContainer even when empty. A filled cell gets a translucent
    // surface variant, and an empty or null cell a nearly transparent white.
    val cellBgColor = if (isHovered) {
        MaterialTheme.colorScheme.primaryContainer
    } else if (entity != null && entity.type != CellType.EMPTY.value) {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
    } else {
        Color.White.copy(alpha = 0.04f)
    }

    // A large icon scale, 1.2 or above, shrinks the padding to 0.5dp, leaving more room inside the
    // cell.
    val horizontalPadding = if (iconScale >= 1.2f) 0.5.dp else 1.5.dp

    // Padding comes before scale, so the tile animates inside its padded slot. Clip comes before
    // background and border, so both follow the rounded corners, and the clickable comes after the
    // clip so its indication stays inside it.
    Box(
        modifier = modifier
            .aspectRatio(aspectRatio)
            .padding(horizontalPadding)
            .scale(animatedScale)
            .clip(RoundedCornerShape(10.dp))
            .background(cellBgColor)
            .then(
                if (isHovered) {
                    Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(10.dp))
                } else Modifier
            )
            .combinedClickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick,
                onLongClick = onLongClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // This is the same non-empty test the background color uses.
        if (entity != null && entity.type != CellType.EMPTY.value) {
            // A label needs both showLabel and a non-empty name.
            val hasLabel = showLabel && !entity.name.isNullOrEmpty()
            
            Column(
                modifier = Modifier.fillMaxSize().padding(2.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 图标占比：无标签时基础 0.92，有标签时 0.72，乘以用户的 iconScale 缩放
                val iconFraction = if (hasLabel) {
                    (0.72f * iconScale).coerceIn(0.30f, 0.90f)
                } else {
                    (0.92f * iconScale).coerceIn(0.35f, 0.96f)
                }

                // With a label, weight(1f, fill = false) lets the icon shrink so the text still
                // fits in the column. At the default iconScale of 0.85 the fraction is 0.72×0.85 =
                // 0.612 with a label and 0.92×0.85 = 0.782 without one. At iconScale 1.5 without a
                // label, 1.38 is clamped to 0.96.
                val commonIconModifier = if (hasLabel) {
                    Modifier.weight(1f, fill = false).aspectRatio(1f).fillMaxWidth(iconFraction)
                } else {
                    Modifier.aspectRatio(1f).fillMaxSize(iconFraction)
                }

                // Decoded bytes take priority, and their presence makes appIconDrawable null.
                if (cachedBitmap != null) {
                    Image(
                        bitmap = cachedBitmap,
                        contentDescription = entity.name,
                        modifier = commonIconModifier.clip(RoundedCornerShape(8.dp))
                    )
                } else if (appIconDrawable != null) {
                    // The drawable is rasterized to 128×128 on each recomposition, since this
                    // result is not remembered.
                    val dynamicBitmap = appIconDrawable.toBitmap(128, 128).asImageBitmap()
                    Image(
                        bitmap = dynamicBitmap,
                        contentDescription = entity.name,
                        modifier = commonIconModifier.clip(RoundedCornerShape(8.dp))
                    )
                } else {
                    // This fallback tints with the theme, switching to onPrimaryContainer while
                    // hovered to contrast with the hover background.
                    Icon(
                        imageVector = SystemActionUtils.getIconForType(entity.type),
                        contentDescription = entity.name,
                        modifier = commonIconModifier,
                        tint = if (isHovered) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.primary
                    )
                }
                
                if (hasLabel) {
                    Spacer(modifier = Modifier.height(1.dp))
                    // The label is one line at 9sp and is cut with an ellipsis.
                    Text(
                        text = entity.name,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
                        color = if (isHovered) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        } else {
            // The size scales relative to the default iconScale of 0.85, which gives 26dp. An
            // iconScale of 1.7 gives 52dp, and an iconScale of 0.4 gives about 12.2dp, which is
            // raised to the 16dp minimum.
            val emptySize = (26f * (iconScale / 0.85f)).coerceIn(16f, 56f).dp
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "Empty Slot",
                modifier = Modifier.size(emptySize),
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)
            )
        }
    }
}
