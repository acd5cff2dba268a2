/*
 * Wraps content in MaterialTheme with its default colors and typography.
 */
package com.telriza.amp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun AMPTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
