package com.renmevan.gate

/**
 * Holds the result of a task. Should be checked for an error result
 * @property result
 * @property error
 */
data class MaybeResult<Result>(val result: Result?, val error: Exception?)
