package com.zalbero.core.data.repository

/** Lifecycle of the device registration. */
enum class DeviceRegistrationStatus {
    /** Not registered yet. */
    UNREGISTERED,

    /** Registration started but not yet active. */
    PENDING,

    /** Registration is active. */
    ACTIVE,

    /** Registration was rejected. */
    REJECTED,

    /** Registration failed with an error. */
    ERROR,
}
