/*
 * Base exception for gate errors, with an optional wrapped cause.
 */
package com.renmevan.gate

open class GateException(message: String, cause: Throwable? = null): Exception(message, cause)
