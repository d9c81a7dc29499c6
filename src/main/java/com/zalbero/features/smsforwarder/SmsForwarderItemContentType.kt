package com.zalbero.features.smsforwarder

// Maps a lazy list index to the content type of the item at that index.
private class SmsForwarderItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<SmartFilterSample>
) : (Int) -> Any? {
    /**
     * The item at the index is passed on; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
