/*
 * A single callback that tells a listener which side a day/night switch settled on.
 */
package com.fenremex.msecurity.common.switchdaynight

interface DayNightSwitchListener {
    /** Called when the switch changes side; [isNight] is the new state. */
    fun onSwitch(isNight: Boolean)
}
