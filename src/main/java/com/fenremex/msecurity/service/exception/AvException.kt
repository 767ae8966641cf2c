/*
 * Single exception type thrown by scans, with the standard four Exception constructors.
 */
package com.fenremex.msecurity.service.exception

class AvException : Exception {

    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
