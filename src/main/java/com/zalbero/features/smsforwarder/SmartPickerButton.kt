/*
 * Shows a full-width outlined button that opens the smart filter picker and loads sample messages
 * for it. A click raises the picker and loading flags at once. A coroutine in the caller's scope
 * then fetches samples for the chosen incoming and outgoing sources, stores them in smartSamples
 * and clears the loading flag.
 */
package com.zalbero.features.smsforwarder

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalbero.ui.theme.AamaBluePrimary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.SmartPickerButton(
    scope               : CoroutineScope,
    context             : Context,
    srcIncoming         : Boolean,
    srcOutgoing         : Boolean,
    showSmartPicker     : MutableState<Boolean>,
    loadingSmartFilter  : MutableState<Boolean>,
    smartSamples        : MutableState<List<SmartFilterSample>>,
) {
    OutlinedButton(
        onClick  = remember(scope, context, srcIncoming, srcOutgoing) {
            {
                // Both flags are set before the fetch starts, so the picker can appear in its
                // loading state right away.
                showSmartPicker.value    = true
                loadingSmartFilter.value = true
                // Fetch samples in the background, then stop the loading indicator
                scope.launch {
                    // The samples are assigned before loading is cleared, so the loading flag
                    // turns false only once the new list is in place.
                    smartSamples.value = loadSmartFilterSamples(context, srcIncoming, srcOutgoing, false)
                    loadingSmartFilter      .value = false
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        border   = BorderStroke(1.5.dp, AamaBluePrimary),
    ) {
        SmartPickerLabel()
    }
}
