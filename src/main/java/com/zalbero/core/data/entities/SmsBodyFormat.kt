package com.zalbero.core.data.entities

/**
 * Only two body encodings exist for forwarding: JSON and FORM.
 */
enum class SmsBodyFormat { JSON, FORM }
