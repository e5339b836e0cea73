package com.renmevan.gate

/**
 * Used for errors that indicate problem with the gate protocol -- invalid messages, inability
 * to parse responses, etc
 */
open class GateProtocolException(message: String) : GateException(message)
