/*
 * Fixes the app's Material 3 light color scheme: blue primary colors, a teal secondary (used for
 * the status message) and a red error color.
 */
package com.rallelio.staging

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val RallelioColors = lightColorScheme(
    primary = Color(0xFF0B5CAD),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD4E3FF),
    onPrimaryContainer = Color(0xFF001C3A),
    secondary = Color(0xFF00696B),
    error = Color(0xFFB3261E),
)

@Composable
fun RallelioTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = RallelioColors, content = content)
