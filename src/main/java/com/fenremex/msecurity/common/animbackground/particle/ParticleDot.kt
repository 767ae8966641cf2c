/*
 * Holds one particle's mutable position, direction, step and radius.
 */
package com.fenremex.msecurity.common.animbackground.particle

class ParticleDot {
    var dCos = 0.0f
    var dSin = 0.0f
    var x = 0.0f
    var y = 0.0f
    var stepMultiplier = 0.0f
    var radius = 0.0f
}
