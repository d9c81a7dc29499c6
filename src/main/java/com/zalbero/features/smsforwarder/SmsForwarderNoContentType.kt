package com.zalbero.features.smsforwarder

// Default content type for lazy list items: none.
private object SmsForwarderNoContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
