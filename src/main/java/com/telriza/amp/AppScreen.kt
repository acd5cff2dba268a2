/*
 * Lists the app's screens; only code entry carries data, the email the code was sent to.
 */
package com.telriza.amp

sealed interface AppScreen {
    data object EmailEntry : AppScreen
    data class CodeEntry(val email: String) : AppScreen
    data object QrScan : AppScreen
    data object Main : AppScreen
}
