/*
 * Checks SingleFlight, where concurrent resolve calls for one key share a single run, and
 * retryResolve, which repeats a lookup only while it reports Failed. CompletableDeferred gates and
 * yield() under runTest fix the order in which callers arrive.
 */
package com.meldenor.stream.core.chatclient

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SingleFlightTest {
    @Test
    fun concurrentCallsShareOneRunAndLaterCallsRunAfresh() = runTest {
        val flight = SingleFlight<String, Int>()
        val runs = AtomicInteger()
        val gate = CompletableDeferred<Int>()
        val first = async { flight.resolve("k", -1) { runs.incrementAndGet(); gate.await() } }
        // yield() lets the first async start and suspend on gate, so the second call finds a run
        // for "k" already in flight.
        yield()
        val second = async { flight.resolve("k", -1) { runs.incrementAndGet(); 99 } }
        yield()
        gate.complete(7)
        assertEquals(listOf(7, 7), listOf(first.await(), second.await()))
        // Both callers got 7, and the second block, which would have returned 99, never ran.
        assertEquals(1, runs.get())
        // Once the shared run has ended, the same key starts a fresh run.
        assertEquals(99, flight.resolve<Int>("k", -1) { runs.incrementAndGet(); 99 })
        assertEquals(2, runs.get())
    }

    @Test
    fun aFailedOrCancelledRunGivesEachCallItsDefault() = runTest {
        val flight = SingleFlight<String, String>()
        // A throwing block gives the caller's default, here null, instead of the exception.
        assertNull(flight.resolve<String?>("k", null) { error("boom") })
        val gate = CompletableDeferred<String?>()
        val leader = async { flight.resolve("k", null) { gate.await() } }
        yield()
        val waiter = async { flight.resolve("k", "fallback") { "ran" } }
        yield()
        // Cancelling the leader ends the shared run. The waiter gets its own default "fallback",
        // not the leader's null and not "ran".
        leader.cancel()
        assertEquals("fallback", waiter.await())
    }

    @Test
    fun retryResolveRetriesOnlyFailures() = runTest {
        val calls = AtomicInteger()
        val answers = listOf(IdLookup.Failed, IdLookup.Failed, IdLookup.Found(5L))
        // Failed, Failed, then Found(5): two retries, and the value comes back unwrapped.
        assertEquals(5L, retryResolve { answers[calls.getAndIncrement()] })
        calls.set(0)
        // NotFound is final after a single call and gives null.
        assertNull(retryResolve<Long> { calls.incrementAndGet(); IdLookup.NotFound })
        assertEquals(1, calls.get())
        calls.set(0)
        // An answer of Failed every time stops after three calls and gives null.
        assertNull(retryResolve<Long> { calls.incrementAndGet(); IdLookup.Failed })
        assertEquals(3, calls.get())
    }
}
