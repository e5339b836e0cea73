package com.renmevan.gate

/**
 * This error is thrown when a password doesn't have the right format
 */
class InvalidGatePasswordFormatException : GateProtocolException("Invalid gate password format")
