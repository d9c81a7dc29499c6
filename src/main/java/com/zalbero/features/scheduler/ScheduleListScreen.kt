package com.zalbero.features.scheduler

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.zalbero.ui.components.AamapayHeaderCard
import com.zalbero.ui.theme.AamaBluePrimary

/** All USSD schedules; each row toggles, edits or deletes through [UssdScheduleItem]. */
@Composable
fun ScheduleListScreen(
    onAdd: () -> Unit,
    onEdit: (String) -> Unit,
    onNavigateBack: () -> Unit,
    viewModel: SchedulerViewModel = hiltViewModel()
) {
    val schedules by viewModel.schedules.collectAsState()

    Scaffold(
        topBar = {
            AamapayHeaderCard(
                title = "Schedules",
                subtitle = "USSD flows run on a timer",
                onBack = onNavigateBack
            ) {
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onAdd, containerColor = AamaBluePrimary) {
                Icon(Icons.Default.Add, "Add schedule")
            }
        }
    ) { padding ->
        if (schedules.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No schedules yet. Tap + to add one.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(schedules.size, key = { schedules[it].id }) { index ->
                    UssdScheduleItem(schedules, viewModel, onEdit = { onEdit(it.id) })(this, index)
                }
            }
        }
    }
}
