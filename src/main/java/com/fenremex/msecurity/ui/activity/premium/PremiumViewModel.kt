/*
 * ViewModel that keeps its PremiumRepository as a public read-only property.
 */
package com.fenremex.msecurity.ui.activity.premium

import androidx.lifecycle.ViewModel

import com.fenremex.msecurity.repository.PremiumRepository

class PremiumViewModel
constructor(val premiumRepository: PremiumRepository) : ViewModel() {

}
