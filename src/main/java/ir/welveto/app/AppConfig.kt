package ir.welveto.app

// Debug/log switches; like ApiEndpoints' flags they all follow the test mode.
object AppConfig {
    fun isDebug() = ApiEndpoints.isTestMode

    fun isDebugMode() = ApiEndpoints.isTestMode

    fun isLoggingEnabled() = ApiEndpoints.isTestMode
}
