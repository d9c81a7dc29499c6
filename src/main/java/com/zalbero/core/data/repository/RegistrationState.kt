/*
 * Registration status, message and loading flag; the defaults describe an unregistered, idle state
 * with an empty message.
 */
package com.zalbero.core.data.repository

data class RegistrationState(
    val status: DeviceRegistrationStatus = DeviceRegistrationStatus.UNREGISTERED,
    val message: String = "",
    val isLoading: Boolean = false
)
