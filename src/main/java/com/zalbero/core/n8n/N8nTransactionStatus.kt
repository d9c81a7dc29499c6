package com.zalbero.core.n8n

/** Estados de transacción n8n. */
enum class N8nTransactionStatus {
    PENDING,
    SUCCESS,
    FAILED,
    SUSPECTED,
    TIMEOUT_UNKNOWN
}
