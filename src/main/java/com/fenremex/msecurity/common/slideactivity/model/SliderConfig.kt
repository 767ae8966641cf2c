/*
 * Immutable holder of the edge flag, built only through Builder; edge defaults to false, so an
 * unchanged Builder allows drags from anywhere.
 */
package com.fenremex.msecurity.common.slideactivity.model

/**
 * How Slider lets an activity be swiped away. With [edge] the drag must start near the left
 * edge of the screen; without it, anywhere.
 */
class SliderConfig private constructor(val edge: Boolean) {

    class Builder {
        private var edge = false

        fun edge(edge: Boolean): Builder {
            this.edge = edge
            return this
        }

        fun build(): SliderConfig = SliderConfig(edge)
    }
}
