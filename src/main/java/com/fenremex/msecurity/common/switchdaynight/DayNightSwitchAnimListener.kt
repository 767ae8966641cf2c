/*
 * Callbacks that follow a day/night switch's knob animation and report its progress.
 */
package com.fenremex.msecurity.common.switchdaynight

interface DayNightSwitchAnimListener {
    fun onAnimStart()

    /** [value] runs from 0 (day) to 1 (night) while the knob moves. */
    fun onAnimValueChanged(value: Float)

    fun onAnimEnd()
}
