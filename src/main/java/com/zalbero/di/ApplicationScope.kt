package com.zalbero.di

import javax.inject.Qualifier

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Qualifier that tags the application-level scope binding.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class ApplicationScope
