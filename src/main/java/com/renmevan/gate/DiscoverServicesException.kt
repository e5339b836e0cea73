package com.renmevan.gate

/**
 * This error is thrown when the peripheral cannot discover the requested services
 */
class DiscoverServicesException : GateGattException("Could not discover services")
