/*
 * Holds a WhiteListRepository for the whitelist screen and adds no logic of its own.
 */
package com.fenremex.msecurity.ui.activity.whitelist

import androidx.lifecycle.ViewModel

import com.fenremex.msecurity.repository.WhiteListRepository

class WhiteListViewModel(val whiteListRepository: WhiteListRepository) : ViewModel()
