package com.meldanix.expensemanager

import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Hands [call] a Promise, as a JavaScript caller would, and returns how it was settled: the
 *  method ("resolve" or "reject") and its arguments. */
fun settle(call: (Promise) -> Unit): Pair<String, List<Any?>> {
    val settled = CompletableFuture<Pair<String, List<Any?>>>()
    val promise =
        Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
            settled.complete(Pair(method.name, args.toList()))
            null
        } as Promise
    call(promise)
    // Waits up to ten seconds for a settlement from another thread; a timeout throws.
    return settled.get(10, TimeUnit.SECONDS)
}
