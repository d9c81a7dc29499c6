package com.zalbero.ui.setup

import androidx.lifecycle.ViewModel
import com.zalbero.core.security.SecureStorage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * Minimal ViewModel for the setup wizard.
 */
@HiltViewModel
class SetupViewModel @Inject constructor(
    private val secureStorage: SecureStorage
) : ViewModel() {

    /** Records that setup has been completed. */
    fun markSetupComplete() { secureStorage.isSetupComplete = true }
}
