/*
 * Applies a single fixed dark color scheme to composable content through MaterialTheme and keeps
 * two success colors outside that scheme.
 */
package com.talvinex.hegemonhelper.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Slots not set here keep the defaults of darkColorScheme.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFFDDE3FF),
    onPrimary = Color(0xFF1B2340),
    background = Color(0xFF0E1015),
    onBackground = Color(0xFFE6E8EF),
    surface = Color(0xFF22252F),
    onSurface = Color(0xFFE6E8EF),
    surfaceVariant = Color(0xFF2B2F3B),
    onSurfaceVariant = Color(0xFFB9BECC),
    error = Color(0xFFFFB4AB),
    errorContainer = Color(0xFF8B1D18),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF8A90A2)
)

/** Success surface colors; Material 3 has no slot for them. */
internal val SuccessContainer = Color(0xFF1F4D33)

/**
 * Content color paired with SuccessContainer.
 */
internal val OnSuccessContainer = Color(0xFFCDEFD8)

/**
 * Only colors are overridden; typography and shapes keep MaterialTheme defaults, and no light
 * scheme is offered.
 */
@Composable
fun HelperTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColors,
        content = content
    )
}
