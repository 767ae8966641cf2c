/*
 * Attaches a Slider built with edge(true) right after super.onCreate, so every subclass gets it by
 * inheriting onCreate.
 */
package com.fenremex.msecurity.ui.activity

import android.os.Bundle
import com.fenremex.msecurity.common.slideactivity.Slider
import com.fenremex.msecurity.common.slideactivity.model.SliderConfig

abstract class BaseSlidableActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sliderConfig = SliderConfig.Builder()
                .edge(true)
                .build()
        Slider.attach(this, sliderConfig)
    }
}
