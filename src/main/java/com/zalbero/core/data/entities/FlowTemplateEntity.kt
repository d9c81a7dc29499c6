package com.zalbero.core.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stores a USSD flow template: the main USSD template, its reply steps,
 * and the success and failure keywords used to classify responses.
 */
@Entity(tableName = "flow_templates")
data class FlowTemplateEntity(
    @PrimaryKey val id: String,
    val name: String,               // Human-readable name
    val ussdTemplate: String,       // Main USSD template
    val replyStepsJson: String,     // Reply steps as JSON
    val successKeywords: String,    // Keywords indicating success
    val failureKeywords: String,    // Keywords indicating failure
    val timeoutSeconds: Int = 30,
    val retryCount: Int = 0,
    val subscriptionId: Int = -1,
    val createdAt: Long = System.currentTimeMillis()
)
