package com.renmevan.gate

/**
 * This error is thrown when a password is incorrect
 */
class IncorrectGatePasswordException : GateProtocolException("Incorrect gate password")
