/*
 * Builds the app's dark Material 3 theme and exposes it through NymphTheme. Every colour goes
 * through c(), which turns a token into a Color via NymphDesignTokens.asArgb. The palette, type
 * ramp and corner shapes are private top-level values that are combined only inside NymphTheme.
 * MonoStyle is public and sits outside the theme, so callers apply it directly.
 */
package dev.nymph.auto.ui.compose

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.nymph.auto.core.design.NymphDesignTokens

/** Dark background and surface layers, plus the outline colour. */
private val Ink = c(0xFF070B10)
/**
 * Surface0 to Surface2 are reused below as surfaceContainer, surfaceContainerHigh and
 * surfaceContainerHighest, so editing one moves both a surface slot and a container tier.
 */
private val Surface0 = c(0xFF0D1319)
private val Surface1 = c(0xFF131B23)
private val Surface2 = c(0xFF1A242E)
private val Outline = c(0xFF2B3947)

/** Accent hues. */
private val Teal = c(0xFF5EEAD4)
/**
 * TealDeep fills primaryContainer, Amber fills tertiary and Red fills error, each paired in the
 * scheme with its own on-colour for text drawn over it.
 */
private val TealDeep = c(0xFF0B4F49)
private val Amber = c(0xFFFBBF24)
private val Red = c(0xFFFF8A80)

/**
 * Colour slots not passed here keep the darkColorScheme defaults.
 */
private val NymphColors = darkColorScheme(
    primary = Teal,
    onPrimary = c(0xFF00201D),
    primaryContainer = TealDeep,
    onPrimaryContainer = c(0xFFB9FFF4),

    secondary = c(0xFF93C5FD),
    onSecondary = c(0xFF08243F),
    secondaryContainer = c(0xFF16324C),
    onSecondaryContainer = c(0xFFD6E8FF),

    tertiary = Amber,
    onTertiary = c(0xFF2A1D00),
    tertiaryContainer = c(0xFF4A3600),
    onTertiaryContainer = c(0xFFFFE9AE),

    background = Ink,
    onBackground = c(0xFFE6EDF3),

    surface = Surface0,
    onSurface = c(0xFFE6EDF3),
    surfaceVariant = Surface1,
    onSurfaceVariant = c(0xFF9FB0C0),

    inverseSurface = c(0xFFE6EDF3),
    inverseOnSurface = c(0xFF11181F),
    surfaceContainerLowest = c(0xFF05080C),
    surfaceContainerLow = c(0xFF0A1015),
    surfaceContainer = Surface0,
    surfaceContainerHigh = Surface1,
    surfaceContainerHighest = Surface2,

    outline = Outline,
    outlineVariant = c(0xFF1E2A36),

    error = Red,
    onError = c(0xFF3B0906),
    errorContainer = c(0xFF5C1A15),
    onErrorContainer = c(0xFFFFDAD5),
)

/** Compact type ramp; slots not set here keep the Material defaults. */
private val NymphTypography = Typography(
    headlineSmall = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif,
        lineHeight = 28.sp),
    titleLarge = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp),
    titleMedium = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp),
    bodyMedium = TextStyle(fontSize = 13.5.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 17.sp),
    labelMedium = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 15.sp),
    labelSmall = TextStyle(fontSize = 10.sp, lineHeight = 14.sp),
)

/**
 * All five Shapes slots are set, with radii rising from 6 dp to 28 dp.
 */
private val NymphShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * A function, so the vals above can call it even though it is declared after them. Any change to
 * the token conversion recolours the whole scheme.
 */
private fun c(token: Long) = Color(NymphDesignTokens.asArgb(token))

/**
 * Applies the Nymph colour scheme, typography and shapes to [content].
 */
@Composable
fun NymphTheme(content: @Composable () -> Unit) {
    // Descendants in content read these values through MaterialTheme.colorScheme, typography and
    // shapes.
    MaterialTheme(
        colorScheme = NymphColors,
        shapes = NymphShapes,
        typography = NymphTypography,
        content = content,
    )
}

/** Small label style using the device monospace family. */
val MonoStyle = TextStyle(fontSize = 10.5.sp, fontFamily = FontFamily.Monospace, lineHeight = 15.sp)
