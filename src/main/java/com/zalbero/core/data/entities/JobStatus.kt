/*
 * Lists the six states of a job's status; JobEntity defaults to PENDING.
 */
package com.zalbero.core.data.entities

enum class JobStatus { PENDING, RUNNING, SUCCESS, FAILED, TIMEOUT, CANCELLED }
