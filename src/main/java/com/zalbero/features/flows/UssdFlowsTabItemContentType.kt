/*
 * Adapts a per-flow content-type function to the index-based form a lazy list takes.
 */
package com.zalbero.features.flows

import com.zalbero.core.data.entities.FlowTemplateEntity

internal class UssdFlowsTabItemContentType(
    private val contentType: (FlowTemplateEntity) -> Any?,
    private val items: List<FlowTemplateEntity>
) : (Int) -> Any? {
    /**
     * Gets the flow at index, then applies contentType to it.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
