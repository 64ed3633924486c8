/*
 * Turns long log output on exactly when the app runs in test mode.
 */
package ir.welveto.app

object WelvetoConfig {
    val showLongLogs get() = ApiEndpoints.isTestMode
}
