/*
 * Exception that carries a numeric code and message next to the standard cause; the constructors
 * chain down to Exception(message, cause).
 */
package com.hospital.common.http

class CustomException : Exception {
    var code: Int? = 0
    var msg: String? = null
    var errorCause: Throwable? = null

    /**
     * Leaves code at 0 and msg and errorCause null; only the superclass keeps message and cause.
     */
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(code: Int, message: String?, cause: Throwable?) : this(message, cause) {
        this.code = code
        this.msg = message
        this.errorCause = cause
    }

    /**
     * Passes a fresh Throwable as the cause, so errorCause is never null on this path.
     */
    constructor(code: Int, msg: String) : this(code, msg, Throwable()) {
        this.code = code
        this.msg = msg
    }
}
