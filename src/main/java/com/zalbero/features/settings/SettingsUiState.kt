package com.zalbero.features.settings

/**
 * Settings screen UI state.
 */
data class SettingsUiState(
    val deviceId: String = "",
    val fcmToken: String = "",
    val gatewayUrl: String = "https://gateway.example",
    val apiToken: String = "",
    val isWebhooksEnabled: Boolean = true,
    val isWebhookSoundEnabled: Boolean = true,
    val pin: String = "",
    val hasPin: Boolean = false,
    val isAccessibilityEnabled: Boolean = false,
    val isNotificationGranted: Boolean = false,
    val isNotificationAccessGranted: Boolean = false,
    val isCallPhoneGranted: Boolean = false,
    val isReadPhoneStateGranted: Boolean = false,
    val isSmsGranted: Boolean = false,
    val isBatteryOptimizedExempted: Boolean = false,
    val isEncryptAllServerRequests: Boolean = true,
    val isSecurityEnvironmentClean: Boolean = true,
    val detectedSecurityThreats: List<String> = emptyList(),
    val isDarkMode: Boolean = false,
    // Outcome of the last PIN save from the PIN card; cleared on each edit of the field.
    val pinError: String? = null,
    val pinSuccess: String? = null
)
