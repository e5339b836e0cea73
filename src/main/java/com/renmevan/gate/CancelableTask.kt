package com.renmevan.gate

import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

/**
 * Wraps a [DeferredObject], allowing for a [Promise] to be returned and later resolved or rejected.
 * Stores the promise returned by [promise] so it can be reused
 *
 * @param Result
 * @param onCancel A callback that is run when the task is cancelled without completing
 */
open class CancelableTask<Result>(private val onCancel: (() -> Unit)? = null) {
  /**
   * Set by resolve, reject and cancel; not read anywhere in this class.
   */
  private var isCompleted = false
  private val deferred = DeferredObject<Result, Exception, Void>()

  /**
   * Returns the task's promise. Multiple calls to this method will return the same promise.
   *
   * @return [Promise]
   */
  fun promise(): Promise<Result, Exception, Void> = deferred.promise()

  /**
   * Resolves the task, ending it
   *
   * @param result
   */
  fun resolve(result: Result) {
    isCompleted = true
    deferred.resolve(result)
  }

  /**
   * Rejects the task, ending it
   *
   * @param error
   */
  fun reject(error: Exception) {
    isCompleted = true
    deferred.reject(error)
  }

  /**
   * Cancels the task, ending it. Rejects the promise with [TaskCancelledException]. If that is
   * not a desired behavior, do not use this method.
   */
  fun cancel() {
    isCompleted = true
    // onCancel runs before the rejection, so its effects happen before fail callbacks run.
    onCancel?.invoke()
    // Goes through reject, so a cancelled task fails with TaskCancelledException like any other
    // error.
    reject(TaskCancelledException())
  }
}
