package com.zalbero.features.smsforwarder

// Maps a lazy list index to the key of the item at that index.
private class SmsForwarderItemKey(
    private val key: (Any) -> Any,
    private val items: List<SmartFilterSample>
) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
