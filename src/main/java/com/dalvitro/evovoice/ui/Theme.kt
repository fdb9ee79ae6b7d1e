/*
 * Defines the app's Material 3 look: a light and a dark color scheme, one corner-radius scale, a
 * few typography overrides and a pair of accent text colors. EvoVoiceTheme picks the dark or light
 * scheme from its darkTheme flag, which defaults to the system setting. It installs that scheme
 * together with AppShapes and AppTypography, then wraps the caller's content in a full-screen
 * Surface painted with the scheme's background. accentTextColor reads MaterialTheme.colorScheme at
 * the point where it is called. It therefore matches the active scheme only when called inside
 * EvoVoiceTheme's content; elsewhere it judges whatever MaterialTheme is in effect there.
 */
package com.dalvitro.evovoice.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- Light ----
val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF14171A),
    onPrimary = Color(0xFFFAFBFC),
    primaryContainer = Color(0xFFE3E9F0),
    onPrimaryContainer = Color(0xFF14171A),
    secondary = Color(0xFF565E66),
    onSecondary = Color(0xFFFAFBFC),
    secondaryContainer = Color(0xFFE8ECF0),
    onSecondaryContainer = Color(0xFF14171A),
    tertiary = Color(0xFFA5342D),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFF6DEDB),
    onTertiaryContainer = Color(0xFF3F0F0C),
    error = Color(0xFFA5342D),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFF6DEDB),
    onErrorContainer = Color(0xFF3F0F0C),
    background = Color(0xFFFAFBFC),
    onBackground = Color(0xFF14171A),
    surface = Color(0xFFFAFBFC),
    onSurface = Color(0xFF14171A),
    surfaceVariant = Color(0xFFDFE4E9),
    onSurfaceVariant = Color(0xFF565E66),
    outline = Color(0xFF8A939C),
    outlineVariant = Color(0xFFD5DAE0),
    inverseSurface = Color(0xFF14171A),
    inverseOnSurface = Color(0xFFFAFBFC),
    inversePrimary = Color(0xFFEEF1F4),
    surfaceTint = Color(0xFF14171A),
    scrim = Color(0xFF000000),
    surfaceDim = Color(0xFFDFE4E9),
    surfaceBright = Color(0xFFFAFBFC),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF1F3F5),
    surfaceContainer = Color(0xFFECEFF2),
    surfaceContainerHigh = Color(0xFFE6EAEE),
    surfaceContainerHighest = Color(0xFFDFE4E9),
)

// ---- Dark ----
val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFFEEF1F4),
    onPrimary = Color(0xFF0F1215),
    primaryContainer = Color(0xFF27313B),
    onPrimaryContainer = Color(0xFFEEF1F4),
    secondary = Color(0xFFA3ABB3),
    onSecondary = Color(0xFF0F1215),
    secondaryContainer = Color(0xFF2A3037),
    onSecondaryContainer = Color(0xFFEEF1F4),
    tertiary = Color(0xFFE58A84),
    onTertiary = Color(0xFF3F0F0C),
    tertiaryContainer = Color(0xFF4F1A17),
    onTertiaryContainer = Color(0xFFF6DEDB),
    error = Color(0xFFE58A84),
    onError = Color(0xFF3F0F0C),
    errorContainer = Color(0xFF4F1A17),
    onErrorContainer = Color(0xFFF6DEDB),
    background = Color(0xFF0F1215),
    onBackground = Color(0xFFEEF1F4),
    surface = Color(0xFF0F1215),
    onSurface = Color(0xFFEEF1F4),
    surfaceVariant = Color(0xFF343B43),
    onSurfaceVariant = Color(0xFFA3ABB3),
    outline = Color(0xFF78828C),
    outlineVariant = Color(0xFF353C44),
    inverseSurface = Color(0xFFEEF1F4),
    inverseOnSurface = Color(0xFF14171A),
    inversePrimary = Color(0xFF14171A),
    surfaceTint = Color(0xFFEEF1F4),
    scrim = Color(0xFF000000),
    surfaceDim = Color(0xFF0F1215),
    surfaceBright = Color(0xFF343B43),
    surfaceContainerLowest = Color(0xFF0A0D10),
    surfaceContainerLow = Color(0xFF1A1E23),
    surfaceContainer = Color(0xFF1F242A),
    surfaceContainerHigh = Color(0xFF2A3037),
    surfaceContainerHighest = Color(0xFF343B43),
)

/**
 * Accent color for inline text, one per theme. Read via [accentTextColor] in composables.
 */
val LightAccentText = Color(0xFF2F4A66)
/**
 * Chosen by accentTextColor when the background's luminance is below 0.5. The dark scheme's
 * near-black background falls under that threshold and gets this lighter accent. The light
 * scheme's near-white background falls above it and gets LightAccentText. A new scheme with a
 * mid-tone background may land on either side of 0.5, so check the threshold when changing
 * backgrounds.
 */
val DarkAccentText = Color(0xFF9DB6CE)

/**
 * Corner radii: one scale across the app so surfaces agree. Components should prefer
 * the Shapes slots over ad-hoc RoundedCornerShape values.
 */
val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/** Display numbers get tabular figures so digits don't shift when they change. */
private val BaseTypography = Typography()
/**
 * Only the five slots listed here are changed; every other slot keeps the library's default style.
 * copy keeps each base style's size and line height and alters just the weight, and for labelLarge
 * the letter spacing.
 */
val AppTypography = Typography(
    displayMedium = BaseTypography.displayMedium.copy(
        fontWeight = FontWeight.Light,
        fontFeatureSettings = "tnum",
    ),
    headlineSmall = BaseTypography.headlineSmall.copy(fontWeight = FontWeight.SemiBold),
    titleLarge = BaseTypography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
    titleMedium = BaseTypography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    labelLarge = BaseTypography.labelLarge.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.1.sp),
)

/**
 * The accent color to use for body-size text on the current surface, picked by the
 * background's luminance.
 */
@Composable
fun accentTextColor(): Color =
    if (MaterialTheme.colorScheme.background.luminance() < 0.5f) DarkAccentText else LightAccentText

/**
 * darkTheme's default is read during composition, so the app follows the system dark-mode setting
 * as it changes. Passing an explicit value pins one scheme no matter what the system reports.
 */
@Composable
fun EvoVoiceTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // MaterialTheme has to wrap the Surface below. Inside it, MaterialTheme.colorScheme.background
    // resolves to the scheme chosen here rather than an outer or default one.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        shapes = AppShapes,
        typography = AppTypography,
    ) {
        // The Surface fills the window so no area outside the content shows an unthemed color.
        // Material3's Surface derives its default content color from the given color, which here
        // gives onBackground for text and icons in the content.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = content,
        )
    }
}
