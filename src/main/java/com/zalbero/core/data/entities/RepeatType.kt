/*
 * Lists the four values a repeat setting can take.
 */
package com.zalbero.core.data.entities

enum class RepeatType { ONCE, DAILY, WEEKLY, INTERVAL }
