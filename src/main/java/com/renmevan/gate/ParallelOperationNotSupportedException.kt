/*
 * Exception naming an operation type in its message, saying only one may run at once.
 */
package com.renmevan.gate

class ParallelOperationNotSupportedException(operationType: String) : GateGattException("Only one `$operationType` operation can run at once")
