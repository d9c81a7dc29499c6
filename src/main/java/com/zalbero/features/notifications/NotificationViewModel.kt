package com.zalbero.features.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalbero.core.data.entities.NotificationLogEntity
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class NotificationViewModel @Inject constructor(
    private val repository: NotificationRepository,
) : ViewModel() {

    /**
     * The one-hour cutoff is computed once, when this view model is created. Rows that age past an
     * hour therefore stay listed. The list starts empty until the first query result arrives.
     */
    val notifications: StateFlow<List<NotificationLogEntity>> =
        repository.getRecent()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Clears the entire notification log. */
    fun clearAll(): Job = viewModelScope.launch { repository.clearAll() }
}
