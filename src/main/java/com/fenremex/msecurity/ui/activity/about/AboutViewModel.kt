/*
 * Holds an AboutRepository injected through its constructor and defines no other members.
 */
package com.fenremex.msecurity.ui.activity.about

import androidx.lifecycle.ViewModel

import com.fenremex.msecurity.repository.AboutRepository

class AboutViewModel(
    private val aboutRepository: AboutRepository
) : ViewModel() {

}
