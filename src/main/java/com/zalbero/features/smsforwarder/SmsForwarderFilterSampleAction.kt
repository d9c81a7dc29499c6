/*
 * Turns a chosen sample into a sender filter and a keyword filter, then closes the smart picker
 * and switches to filter mode.
 */
package com.zalbero.features.smsforwarder

import androidx.compose.runtime.MutableState
import com.zalbero.core.data.entities.SmsForwardMode

// Fills the filter fields from the chosen sample and switches to filter mode.
internal class SmsForwarderFilterSampleAction(
    private val srcNotification: Boolean,
    private val sample: SmartFilterSample,
    private val filterSender: MutableState<String>,
    private val filterContains: MutableState<String>,
    private val showSmartPicker: MutableState<Boolean>,
    private val mode: MutableState<SmsForwardMode>
) : () -> Unit {

    override fun invoke() {
        if (srcNotification) {
            // For notification samples, the package name is the sender, and the body stands in
            // when the package name is blank.
            filterSender.value = sample.packageName.ifBlank { sample.body }
            // Splits at spaces or ": ", so "Code: 4821 ok" gives "Code" as the first token longer
            // than three characters, or "" if none is.
            filterContains.value = sample.body
                .split(" ", ": ")
                .firstOrNull { it.length > 3 } ?: ""
        } else {
            filterSender.value = sample.sender
            // Splits only at spaces, so a token like "Code:" keeps its colon.
            filterContains.value = sample.body
                .split(" ")
                .firstOrNull { it.length > 3 } ?: ""
        }
        // Closing the picker here means a sample can be applied only once per opening.
        showSmartPicker.value = false
        mode.value = SmsForwardMode.FILTER
    }
}
