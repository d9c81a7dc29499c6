/*
 * Adapts a per-flow key function to an index-based lookup.
 */
package com.zalbero.features.flows

import com.zalbero.core.data.entities.FlowTemplateEntity

internal class UssdFlowsTabItemKey(
    private val key: (FlowTemplateEntity) -> Any,
    private val items: List<FlowTemplateEntity>
) : (Int) -> Any {
    /**
     * Compose lazy lists require each key to be unique across items.
     */
    override fun invoke(index: Int) = key(items[index])
}
