/*
 * Emits four Tab items, for placing inside a tab row, that share one MutableIntState holding the
 * selected index 0 to 3. Each tab compares that index with its own number both to mark itself
 * selected and to bold its label. Clicking a tab writes its number straight into the state, so
 * every reader of that state sees the change. Another writer, such as HistoryScreenReceiver
 * setting 1, moves the selection the same way.
 */
package com.zalbero.features.history

import androidx.compose.foundation.layout.height
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Category tab row — USSD | SMS | SMS Log | Notifications.
 */
@Composable
internal fun HistoryScreenTabs(
    selectedTab: MutableIntState,
) {
    // Index 0 is USSD. All four tabs use the same 38.dp height.
    Tab(
        selected = selectedTab.intValue == 0,
        onClick = { selectedTab.intValue = 0 },
        modifier = Modifier.height(38.dp),
        text = {
            Text(
                "USSD",
                fontSize = 12.5.sp,
                fontWeight = if (selectedTab.intValue == 0) FontWeight.Bold else FontWeight.Normal,
            )
        },
    )
    // Index 1 is SMS, the value HistoryScreenReceiver writes on a forward-success broadcast, so
    // that event selects this tab.
    Tab(
        selected = selectedTab.intValue == 1,
        onClick = { selectedTab.intValue = 1 },
        modifier = Modifier.height(38.dp),
        text = {
            Text(
                "SMS",
                fontSize = 12.5.sp,
                fontWeight = if (selectedTab.intValue == 1) FontWeight.Bold else FontWeight.Normal,
            )
        },
    )
    // Index 2 is SMS Log. Selection and bold weight come from the same comparison, so they always
    // agree.
    Tab(
        selected = selectedTab.intValue == 2,
        onClick = { selectedTab.intValue = 2 },
        modifier = Modifier.height(38.dp),
        text = {
            Text(
                "SMS Log",
                fontSize = 12.5.sp,
                fontWeight = if (selectedTab.intValue == 2) FontWeight.Bold else FontWeight.Normal,
            )
        },
    )
    // Index 3 is the last tab. A stored value outside 0 to 3 leaves no tab selected or bold.
    Tab(
        selected = selectedTab.intValue == 3,
        onClick = { selectedTab.intValue = 3 },
        modifier = Modifier.height(38.dp),
        text = {
            Text(
                "Notifications",
                fontSize = 12.5.sp,
                fontWeight = if (selectedTab.intValue == 3) FontWeight.Bold else FontWeight.Normal,
            )
        },
    )
}
