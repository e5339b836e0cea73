package com.renmevan.gate

/**
 * This error is thrown if nfc is not enabled
 */
class NfcDisabledException : Exception()
