/*
 * Runs delayed callbacks on an Android Handler and uses them to put deadlines on jdeferred
 * promises. schedule posts a callback under a fresh UUID token and keeps it in a list until it
 * runs or remove cancels it. The timeout overloads wrap a promise in a new deferred that settles
 * once, with the promise's outcome or with a TimeoutException if the timer fires first. The
 * no-argument Handler binds to the creating thread's Looper, so construct this on a Looper thread.
 */
package com.renmevan.gate

import android.os.Handler
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.TimeoutException
import org.jdeferred2.DoneCallback
import org.jdeferred2.FailCallback
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

class ScheduleManager {

    private val handler = Handler()
    private val scheduledCallbacks = mutableListOf<ScheduledCallback>()
    /**
     * Only callback is in the primary constructor; the random token is both the Handler post token
     * and the caller's cancel handle.
     */
    private data class ScheduledCallback(val callback: () -> Unit) { val token = UUID.randomUUID() }
    fun schedule(afterMs: Long, callback: () -> Unit): UUID {
        val scheduled = ScheduledCallback(callback)
        scheduledCallbacks.add(scheduled)
        // Posted with the token so that remove() can cancel it later
        handler.postAtTime({
            scheduled.callback()
            // After it runs, the entry is dropped, so a later remove with this token finds nothing
            // and returns.
            scheduledCallbacks.remove(scheduled)
        }, scheduled.token, SystemClock.uptimeMillis() + afterMs)
        return scheduled.token
    }
    fun remove(token: UUID) {
        val callback = scheduledCallbacks.firstOrNull{ it.token == token }
        if(callback == null) { return }
        // Cancels the pending runnable posted under this token.
        handler.removeCallbacksAndMessages(callback.token)
        scheduledCallbacks.remove(callback)
    }

    fun <Result> timeout(timeoutMs: Long, promise: Promise<Result, Exception, Void>): Promise<Result, Exception, Void> {
        // Whichever of timer, success or failure comes first wins; the others see this flag and do
        // nothing.
        var isComplete = false
        val deferred = DeferredObject<Result, Exception, Void>()
        val timeoutToken = schedule(timeoutMs) {
            if(!isComplete) {
                isComplete = true
                deferred.reject(TimeoutException())
            }
        }
        promise.then(DoneCallback<Result> {
            if(!isComplete) {
                isComplete = true
                // Cancelling the timer keeps it from lingering in the list until the deadline.
                remove(timeoutToken)
                deferred.resolve(it)
            }
        }).fail(FailCallback<Exception> {
            if(!isComplete) {
                isComplete = true
                remove(timeoutToken)
                deferred.reject(it)
            }
        })

        return deferred.promise()
    }

    fun <Result> timeoutPromise(timeoutMs: Long, builder: () -> Promise<Result, Exception, Void>): Promise<Result, Exception, Void> {
        // builder runs before timeout, so its own running time isn't counted toward timeoutMs.
        return timeout(timeoutMs, builder())
    }

    fun <Result> timeout(timeoutMs: Long, task: CancelableTask<Result>): Promise<Result, Exception, Void> {
        // Only a timeout cancels the task; other rejections pass through unchanged.
        return firstly { timeout(timeoutMs, task.promise()) }.fail({
            if(it is TimeoutException) {
                task.cancel()
            }
        })
    }

    fun <Result> timeout(timeoutMs: Long, builder: () -> CancelableTask<Result>): Promise<Result, Exception, Void> {
        return timeout(timeoutMs, builder())
    }
}
