/*
 * Describes one selectable system action: its type code, display text, icon and optional payload.
 */
package net.sybetec.quickdraw.util

import androidx.compose.ui.graphics.vector.ImageVector

data class SystemActionItem(
    val id: String,
    val type: Int,
    val name: String,
    val description: String,
    val icon: ImageVector,
    val actionPayload: String? = null
)
