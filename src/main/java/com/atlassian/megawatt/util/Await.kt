/*
 * Wraps a Future so await blocks until it finishes, rethrowing task failures as
 * ExecutionException.
 */
package com.atlassian.megawatt.util

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

class Await(private val future: Future<*>) {
    @Throws(InterruptedException::class, ExecutionException::class)
    fun await(): Any? = future.get()
}
