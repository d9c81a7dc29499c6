/*
 * Content-type function that returns null for every item.
 */
package com.zalbero.features.flows

internal object UssdFlowsTabDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
