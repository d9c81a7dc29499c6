/*
 * Turns a per-item key function into an index lookup that returns key(items[index]).
 */
package com.zalbero.features.dashboard

internal class DashboardItemsKeySelector(
    private val key: Function1<RecentActivityItem, Any>,
    private val items: List<RecentActivityItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
