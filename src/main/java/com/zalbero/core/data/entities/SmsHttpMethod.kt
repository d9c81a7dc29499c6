package com.zalbero.core.data.entities

/**
 * HTTP method a forwarder rule sends with; POST is the default.
 */
enum class SmsHttpMethod { POST, GET, PUT }
