/*
 * Holds the string keys for stored settings, local-server options, per-host SPKI pins and MobCash
 * data, so every caller reads and writes each value under the same name.
 */
package com.zalbero.core.security

/**
 * Todas las claves de almacenamiento se centralizan aquí.
 */
internal object Keys {
    const val SETUP_COMPLETE = "setup_complete"
    const val FCM_TOKEN = "fcm_token"
    const val DEVICE_ID = "device_id"

    // Preferencias de ejecución / red
    const val GATEWAY_URL = "gateway_url"
    const val DEFAULT_SIM = "default_sim"
    const val GLOBAL_TIMEOUT = "global_timeout"
    const val USE_ACCESSIBILITY = "use_accessibility"
    const val DARK_MODE_ENABLED = "dark_mode_enabled"
    const val SERVER_ENABLED = "server_enabled"
    /**
     * The stored string differs from the constant's name; changing it would orphan values already
     * saved under "reg_status".
     */
    const val REGISTRATION_STATUS = "reg_status"
    const val AUTO_START_ON_BOOT = "auto_start_on_boot"
    const val ENCRYPT_ALL_SERVER_REQUESTS = "encrypt_all_server_requests"
    const val WEBHOOK_SOUND_ENABLED = "webhook_sound_enabled"
    const val ACCEPT_WEBHOOKS = "accept_webhooks"

    // Servidor local
    const val API_TOKEN = "api_token"
    const val WEBHOOK_PORT = "webhook_port"
    const val IP_ALLOWLIST = "ip_allowlist"

    // Prefijo de los pines SPKI por host
    const val HOST_SPKI_PINS_PREFIX = "spki_pins_"

    // MobCash
    const val MOBCASH_ENABLED_IDS = "mobcash_enabled_ids"
    const val MOBCASH_LOGGED_IN_IDS = "mobcash_logged_in_ids"
    const val MOBCASH_ORDER_IDS = "mobcash_order_ids"
    /**
     * This key is separate from DEVICE_ID, so the two identifiers are stored apart.
     */
    const val MOBCASH_DEVICE_ID = "mobcash_device_id"

    const val PIN = "pin"
}
