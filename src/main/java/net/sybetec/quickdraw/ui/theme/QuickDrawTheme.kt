package net.sybetec.quickdraw.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import net.sybetec.quickdraw.R

/**
 * MaterialTheme with the app's colours (res/values/colors.xml), light or dark as the system is.
 */
@Composable
fun QuickDrawTheme(content: @Composable () -> Unit) {
    val colorScheme = if (isSystemInDarkTheme()) {
        darkColorScheme(
            primary = colorResource(R.color.primary),
            secondary = colorResource(R.color.accent)
        )
    } else {
        lightColorScheme(
            primary = colorResource(R.color.primary),
            secondary = colorResource(R.color.accent),
            background = colorResource(R.color.background),
            surface = colorResource(R.color.surface)
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
