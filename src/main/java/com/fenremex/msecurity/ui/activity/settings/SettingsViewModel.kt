/*
 * Takes a SettingsRepository when it is constructed and declares no members of its own.
 */
package com.fenremex.msecurity.ui.activity.settings

import androidx.lifecycle.ViewModel

import com.fenremex.msecurity.repository.SettingsRepository

class SettingsViewModel(private val settingsRepository: SettingsRepository) : ViewModel() {

}
