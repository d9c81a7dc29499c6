/*
 * Builds the "liquid glass" look for Compose from vertical gradients, choosing a dark or light
 * palette by reading LocalIsDarkTheme. liquidGlass stacks a shadow, a clip, a gradient fill and a
 * gradient border onto a modifier, and LiquidGlassCard wraps that modifier around a Box. The
 * floating bar functions only return brushes for callers to apply themselves. Every function reads
 * a composition local, so each must be called during composition.
 */
package com.zalbero.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalbero.ui.theme.AamaBlueLight
import com.zalbero.ui.theme.AamaBluePrimary
import com.zalbero.ui.theme.LocalIsDarkTheme

/**
 * Liquid glass helpers for Compose — gradient fill, luminous edge, soft lift shadow.
 */

@Composable
fun liquidGlassScreenBrush(): Brush {
    val dark = LocalIsDarkTheme.current
    // Three stops with the middle one near the top (0.28 or 0.3), so most of the height blends
    // between the second and last colors.
    return if (dark) {
        Brush.verticalGradient(
            0f to Color(0xFF121E30),
            0.28f to Color(0xFF131820),
            1f to Color(0xFF131615),
        )
    } else {
        Brush.verticalGradient(
            0f to Color(0xFFE7F0FF),
            0.3f to Color(0xFFEEF4FC),
            1f to Color(0xFFF2F6FC),
        )
    }
}

@Composable
fun Modifier.liquidGlass(
    shape: Shape = RoundedCornerShape(18.dp),
    accentTint: Color? = null,
    elevation: Dp = 4.dp,
): Modifier {
    val dark = LocalIsDarkTheme.current

    // Only the top gradient stop depends on accentTint. A given tint becomes a faint wash (0.16
    // dark, 0.12 light), while the neutral default stays mostly opaque (0.80 or 0.86). For
    // example, passing red in the light theme gives red at 0.12 alpha fading to near-white at
    // 0.72.
    val surfaceFill = if (dark) {
        val accent = accentTint ?: Color(0xFF222B37)
        Brush.verticalGradient(
            listOf(
                accent.copy(alpha = if (accentTint != null) 0.16f else 0.80f),
                Color(0xFF181E26).copy(alpha = 0.90f),
            ),
        )
    } else {
        val accent = accentTint ?: Color.White
        Brush.verticalGradient(
            listOf(
                accent.copy(alpha = if (accentTint != null) 0.12f else 0.86f),
                Color(0xFFF6FAFF).copy(alpha = 0.72f),
            ),
        )
    }

    // The edge fades from a stronger top color to a weaker bottom one, so the 1dp border reads as
    // a highlight along the upper rim.
    val edgeBrush = if (dark) {
        Brush.verticalGradient(
            listOf(
                Color(0xFF93C5FD).copy(alpha = 0.24f),
                Color.White.copy(alpha = 0.05f),
            ),
        )
    } else {
        Brush.verticalGradient(
            listOf(
                Color.White.copy(alpha = 0.92f),
                Color(0xFFBBD0EE).copy(alpha = 0.45f),
            ),
        )
    }

    // Order matters here. Because the shadow uses clip = false and comes before clip, it draws
    // outside the shape without being cut off. The later background, border and content are then
    // confined to the shape. In the light theme the shadow takes a blue tint, and in the dark
    // theme it is black.
    return this
        .shadow(
            elevation = elevation,
            shape = shape,
            clip = false,
            ambientColor = if (dark) Color.Black else AamaBluePrimary.copy(alpha = 0.16f),
            spotColor = if (dark) Color.Black else AamaBluePrimary.copy(alpha = 0.18f),
        )
        .clip(shape)
        .background(surfaceFill, shape)
        .border(BorderStroke(1.dp, edgeBrush), shape)
}

@Composable
fun LiquidGlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(18.dp),
    accentTint: Color? = null,
    elevation: Dp = 4.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val base = modifier.liquidGlass(shape = shape, accentTint = accentTint, elevation = elevation)
    // clickable comes after the clip in the chain, so its press indication stays within the
    // rounded shape.
    val clicked = if (onClick != null) base.clickable(onClick = onClick) else base
    Box(modifier = clicked, contentAlignment = Alignment.TopStart) {
        // Overrides the inherited content color, so text and icons inside default to onSurface on
        // the glass fill.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
            content()
        }
    }
}

@Composable
fun floatingGlassBarBrush(): Brush {
    val dark = LocalIsDarkTheme.current
    return if (dark) {
        Brush.verticalGradient(
            listOf(
                Color(0xFF1F2733).copy(alpha = 0.93f),
                Color(0xFF151A22).copy(alpha = 0.97f),
            ),
        )
    } else {
        Brush.verticalGradient(
            listOf(
                Color.White.copy(alpha = 0.93f),
                Color(0xFFF0F5FD).copy(alpha = 0.90f),
            ),
        )
    }
}

@Composable
fun floatingGlassBarBorder(): Brush {
    val dark = LocalIsDarkTheme.current
    // Same two-stop scheme as the card edge, but with slightly stronger alphas for the bar.
    return if (dark) {
        Brush.verticalGradient(
            listOf(Color(0xFF93C5FD).copy(alpha = 0.26f), Color.White.copy(alpha = 0.06f)),
        )
    } else {
        Brush.verticalGradient(listOf(Color.White, Color(0xFFBFD3F0).copy(alpha = 0.65f)))
    }
}

/** Status pill accent — blue for the current theme, whatever the status. */
@Composable
fun liquidGlassStatusAccent(isPositive: Boolean): Color {
    val dark = LocalIsDarkTheme.current
    return if (dark) AamaBlueLight else AamaBluePrimary
}
