package com.zalbero.features.smsforwarder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalbero.core.data.dao.SmsForwarderRuleDao
import com.zalbero.core.data.entities.SmsForwarderRuleEntity
import com.zalbero.core.data.repository.SmsForwarderRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SmsForwarderViewModel @Inject constructor(
    private val repository: SmsForwarderRepository,
    private val ruleDao: SmsForwarderRuleDao,
) : ViewModel() {

    /** Every rule, oldest first (the Flows tab's SMS list). */
    val rules: StateFlow<List<SmsForwarderRuleEntity>> = repository.allRules
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    suspend fun getRule(id: Long): SmsForwarderRuleEntity? = ruleDao.getById(id)

    /** Inserts (id 0) or updates the rule. */
    fun save(rule: SmsForwarderRuleEntity): Job = viewModelScope.launch { repository.upsertRule(rule) }

    fun delete(rule: SmsForwarderRuleEntity): Job = viewModelScope.launch { repository.deleteRule(rule) }
}
