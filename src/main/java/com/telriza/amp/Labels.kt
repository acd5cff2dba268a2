/*
 * Holds reusable composable lambdas that each draw one fixed Text; the ones typed on RowScope fit
 * the content slot of Material buttons, while the two plain ones match the shape of a text field's
 * label slot.
 */
package com.telriza.amp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val emailLabel: @Composable () -> Unit = { Text(text = "Email") }

internal val codeLabel: @Composable () -> Unit = { Text(text = "6-digit code") }

internal val differentEmailText: @Composable RowScope.() -> Unit = { Text(text = "Use a different email") }

internal val scanAgainText: @Composable RowScope.() -> Unit = { Text(text = "Scan a different QR code") }

internal val logOutText: @Composable RowScope.() -> Unit = { Text(text = "Log out") }

internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

internal val qrScanHint: @Composable RowScope.() -> Unit = { Text(text = "Having trouble? Scan a QR code instead") }
