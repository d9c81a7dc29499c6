/*
 * Lists the four origins that JobEntity records as a job's source.
 */
package com.zalbero.core.data.entities

enum class JobSource { WEBHOOK, SCHEDULE, TEST, MANUAL }
