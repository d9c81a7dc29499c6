/*
 * Maps a list index to its item's content type; out-of-range indexes throw.
 */
package com.zalbero.features.history

class HistoryScreenItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
