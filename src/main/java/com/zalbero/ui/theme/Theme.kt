/*
 * Declares brand and status colours and builds fixed light and dark Material 3 colour schemes from
 * them. It also wraps content in a theme that picks one of those schemes or a system dynamic
 * scheme. AamapayTheme first chooses the scheme. Outside edit mode, it then tints the window's
 * status bar to the scheme background and sets the icon contrast from the dark flag. Finally it
 * provides the dark flag and a default content colour and hands the scheme to MaterialTheme, so
 * composables below can read LocalIsDarkTheme instead of taking the flag as a parameter.
 */
package com.zalbero.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// ── Brand colors ──────────────────────────────────────────────────────────────
val AamaBlueLight    = Color(0xFF4CA6FF)
val AamaBluePrimary  = Color(0xFF1A6FD4)
val AamaBlueDark     = Color(0xFF1565C0)
val AamaBlueDeep     = Color(0xFF0D47A1)
val AamaEmerald      = Color(0xFF00A86B)
val AamaOnPrimary    = Color(0xFFFFFFFF)
val AamaSurface      = Color(0xFFFFFFFF)
val AamaError        = Color(0xFFD32F2F)

// ── Semantic status colors ────────────────────────────────────────────────────
val ColorSuccess = Color(0xFF2E7D32)      // Green
/**
 * None of these status colours is used in either scheme below, so they look the same in light and
 * dark mode.
 */
val ColorFailed  = Color(0xFFC62828)      // Red
val ColorTimeout = Color(0xFFE65100)      // Orange
val ColorPending = Color(0xFF1565C0)      // Blue
val ColorRunning = Color(0xFF6A1B9A)      // Purple

// ── Dark-mode tracking CompositionLocal ───────────────────────────────────────
/**
 * Provides the active dark-mode flag into the Compose tree so that any
 * composable can read it without needing to receive the flag as a parameter.
 */
val LocalIsDarkTheme = compositionLocalOf { false }

// ── Light colour scheme ───────────────────────────────────────────────────────
private val LightColors = lightColorScheme(
    primary                  = AamaBluePrimary,
    onPrimary                = AamaOnPrimary,
    primaryContainer         = Color(0xFFD6E6FF),     // very light blue
    onPrimaryContainer       = AamaBlueDeep,
    secondary                = AamaEmerald,
    onSecondary              = AamaOnPrimary,
    secondaryContainer       = Color(0xFFE0F5EC),     // very light green
    onSecondaryContainer     = Color(0xFF005234),
    background               = Color(0xFFF2F6FC),
    onBackground             = Color(0xFF121821),
    surface                  = AamaSurface,
    onSurface                = Color(0xFF121821),
    surfaceVariant           = Color(0xFFEAF0FA),
    onSurfaceVariant         = Color(0xFF5A6577),
    error                    = AamaError,
    onError                  = AamaOnPrimary,
    outlineVariant           = Color(0xFFD3DFEE),
)

// ── Dark colour scheme ────────────────────────────────────────────────────────
private val DarkColors = darkColorScheme(
    primary                  = AamaBlueLight,
    onPrimary                = AamaOnPrimary,
    primaryContainer         = Color(0xFF16355E),
    onPrimaryContainer       = Color(0xFFD6E9FF),
    secondary                = Color(0xFF38BDF8),
    onSecondary              = Color(0xFF062033),
    secondaryContainer       = Color(0xFF132D4A),
    onSecondaryContainer     = Color(0xFFC2E4FF),
    background               = Color(0xFF131615),
    onBackground             = Color(0xFFEDF2F7),
    surface                  = Color(0xFF191E24),
    onSurface                = Color(0xFFEDF2F7),
    surfaceVariant           = Color(0xFF222831),
    onSurfaceVariant         = Color(0xFF9AA8B8),
    error                    = Color(0xFFCF6679),
    onError                  = Color(0xFF690020),
    outlineVariant           = Color(0xFF2C3440),
)

// ── App entry point ───────────────────────────────────────────────────────────
@Composable
fun AamapayTheme(
    darkTheme: Boolean = false,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Branch order matters here: dynamic colour wins only when it is requested and the device runs
    // Android 12 (API 31) or later. Otherwise the flag selects a fixed scheme, so
    // dynamicColor=true with darkTheme=true on API 30 falls through to DarkColors.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The context is read only in this branch, because the dynamic schemes need it to
            // obtain the system-generated palette.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // The dark flag comes only from the caller and defaults to false, so the light scheme
        // applies unless the caller passes true.
        darkTheme -> DarkColors
        else      -> LightColors
    }

    // In the layout preview isInEditMode is true and the view is not hosted by a real Activity
    // window, so the window changes are skipped there.
    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the status bar follows any change
        // of scheme or dark flag without a separate listener.
        SideEffect {
            // The hosting view's context must be the Activity itself for this cast to succeed.
            val window = (view.context as Activity).window
            // Match status bar to background
            window.statusBarColor = colorScheme.background.toArgb()
            // Light status bar appearance means dark icons, so in light mode the icons stay
            // readable on the light background, and in dark mode they switch to light icons.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }

    // Propagate dark-mode flag so component-level code can read it
    // without having to thread a param everywhere.
    CompositionLocalProvider(
        LocalIsDarkTheme    provides darkTheme,
        LocalContentColor   provides colorScheme.onBackground
    ) {
        // Only the colour scheme is passed, so typography and shapes keep the MaterialTheme
        // defaults, and content is composed within the provided locals.
        MaterialTheme(
            colorScheme = colorScheme,
            content     = content,
        )
    }
}
