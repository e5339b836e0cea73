/*
 * Small promise and JSON helpers: maybe turns failure into a successful result holding the error,
 * firstly just runs its builder, and merging and json build JSON objects from key-value pairs.
 */
package com.renmevan.gate

import org.jdeferred2.DoneCallback
import org.jdeferred2.FailCallback
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject
import org.json.JSONObject

fun<Result> maybe(run: () -> Promise<Result, Exception, Void>): Promise<MaybeResult<Result>, Exception, Void> {
    val deferred = DeferredObject<MaybeResult<Result>, Exception, Void>()
    run().then(DoneCallback<Result> {
        deferred.resolve(MaybeResult(result = it, error = null))
    }).fail(FailCallback<Exception> {
        deferred.resolve(MaybeResult(result = null, error = it))
    })
    // Never rejected: callers check result or error on the MaybeResult instead.
    return deferred
}

fun<Result> firstly(run: () -> Promise<Result, Exception, Void>): Promise<Result, Exception, Void> {
    return run()
}

fun JSONObject.merging(merging: Map<String, Any>): JSONObject {
    // Copying through toString leaves the receiver unchanged; merged keys overwrite existing ones.
    val merged = JSONObject(this.toString())
    merging.forEach { (key, value ) ->
        merged.put(key, JSONObject.wrap(value))
    }
    return merged
}

fun JSONObject.merging(vararg mergingPairs: Pair<String, Any>): JSONObject {
    // With duplicate keys, mapOf keeps the last pair's value.
    return this.merging(mapOf(*mergingPairs))
}

fun json(vararg pairs: Pair<String, Any>): JSONObject = JSONObject(mapOf(*pairs))

fun unit() {}
