/*
 * Fluent builder holding rate dialog settings with defaults. Each setter returns the same builder
 * for chaining, and build hands it to Rate, which copies the values once.
 */
package com.fenremex.msecurity.ui.dialog.rate.builder

class RateBuilder {

    var threshold = 1
    var session = 1
    var cancelable = false
    var isDebug = false

    /**
     * Has no fluent setter, so it changes only by assigning the property.
     */
    var isNight = false

    fun setThreshold(threshold: Int): RateBuilder {
        this.threshold = threshold
        return this
    }

    fun setSession(session: Int): RateBuilder {
        this.session = session
        return this
    }

    fun setCancelable(cancelable: Boolean): RateBuilder {
        this.cancelable = cancelable
        return this
    }

    fun setDebug(isDebug: Boolean): RateBuilder {
        this.isDebug = isDebug
        return this
    }

    fun build(): Rate {
        return Rate(this)
    }
}
