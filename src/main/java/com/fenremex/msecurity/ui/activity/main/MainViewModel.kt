/*
 * ViewModel for the main screen, built from a MainRepository, with an empty body.
 */
package com.fenremex.msecurity.ui.activity.main

import androidx.lifecycle.ViewModel

import com.fenremex.msecurity.repository.MainRepository

class MainViewModel
constructor(
    mainRepository: MainRepository
) : ViewModel() {

}
