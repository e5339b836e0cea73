package com.renmevan.gate

import java.util.Timer
import kotlin.concurrent.timerTask

import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

class DelayPromise {
  companion object {
    /**
     * The returned promise only resolves, never rejects.
     */
    fun delay(ms: Long): Promise<Void, Exception, Void> {
      /**
       * Returns a Deferred object that will resolve in [ms] milliseconds. Useful for adding delays
       * in promise chains.
       *
       * @param ms Number of milliseconds to wait before resolving the task
       * @return [Promise]
       */
      val deferred = DeferredObject<Void, Exception, Void>()
      // A new Timer per call; resolve runs on that timer thread, not the caller's.
      Timer().schedule(timerTask { deferred.resolve(null) }, ms)
      return deferred
    }
  }
}
