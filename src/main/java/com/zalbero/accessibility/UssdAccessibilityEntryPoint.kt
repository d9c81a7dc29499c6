package com.zalbero.accessibility

import com.zalbero.core.ussd.UssdSessionBridge
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Hilt entry point exposing the singleton [UssdSessionBridge]. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface UssdAccessibilityEntryPoint {
    /**
     * Resolved from SingletonComponent, so callers get the application-level binding.
     */
    fun ussdSessionBridge(): UssdSessionBridge
}
