/*
 * Wraps content in a Material 3 theme whose light color scheme takes four colors from app
 * resources.
 */
package net.sybetec.quickdraw.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import net.sybetec.quickdraw.R

/**
 * MaterialTheme with the app's colours (res/values/colors.xml).
 */
@Composable
fun QuickDrawTheme(content: @Composable () -> Unit) {
    // Other roles, such as tertiary or error, keep lightColorScheme defaults; secondary comes from
    // the accent resource.
    val colorScheme = lightColorScheme(
        primary = colorResource(R.color.primary),
        secondary = colorResource(R.color.accent),
        background = colorResource(R.color.background),
        surface = colorResource(R.color.surface)
    )
    MaterialTheme(colorScheme = colorScheme, content = content)
}
