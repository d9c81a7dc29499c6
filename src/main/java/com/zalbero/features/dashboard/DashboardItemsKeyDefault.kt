/*
 * A key function that ignores its argument and always returns null.
 */
package com.zalbero.features.dashboard

internal object DashboardItemsKeyDefault : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
