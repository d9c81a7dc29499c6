/*
 * Turns a per-item content-type function into an index lookup that returns
 * contentType(items[index]).
 */
package com.zalbero.features.dashboard

internal class DashboardItemsContentType(
    private val contentType: Function1<RecentActivityItem, Any?>,
    private val items: List<RecentActivityItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
