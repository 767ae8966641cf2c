/*
 * Decides whether the rate dialog should appear, using settings copied once from a RateBuilder
 * plus flags stored through Utils. Debug mode always shows it; otherwise a stored never flag
 * blocks it, and a stored session counter lets it through only on matching calls.
 */
package com.fenremex.msecurity.ui.dialog.rate.builder

import com.fenremex.msecurity.util.Utils

class Rate(builder: RateBuilder) {
    private val session: Int = builder.session

    val cancelable: Boolean = builder.cancelable

    private val isDebug: Boolean = builder.isDebug

    val threshold: Int = builder.threshold

    private val isNight: Boolean = builder.isNight

    /**
     * Read from storage on every access, so a flag saved elsewhere counts at the next check.
     */
    private val isNeverActivated: Boolean
        get() = Utils.getBoolean("rate_dialog_never", false)

    fun shouldDisplayDialog(): Boolean {
        return isDebug || !isNeverActivated && isSessionMatches(session)
    }

    // Counts sessions up to the configured one; the counter restarts once it is reached.
    private fun isSessionMatches(session: Int): Boolean {
        // With session 1 every call matches, and the stored counter is never read or written.
        if (session == 1) {
            return true
        }

        val pref = "session_count"
        val currentSession = Utils.getInt(pref, 1)

        // Example with session 3: the stored count goes 1 to 2 to 3 on two false calls, then the
        // third call resets it to 1 and returns true.
        return if (session == currentSession) {
            Utils.setInt(pref, 1)
            true
        } else {
            if (session > currentSession) {
                Utils.setInt(pref, currentSession + 1)
            } else {
                // A stored count above the configured session restarts counting at 2 and returns
                // false.
                Utils.setInt(pref, 2)
            }
            false
        }
    }
}
