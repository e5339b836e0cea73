/*
 * Exception with a fixed message, for work stopped by cancellation.
 */
package com.renmevan.gate

class TaskCancelledException: Exception("The task was cancelled")
