package com.renmevan.gate

/**
 * This error is thrown when the nfc adapter cannot be accessed from the device
 */
class NfcUnavailableException : Exception()
