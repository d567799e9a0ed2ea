/*
 * Tests the flow builder and SafeCollector. A Recorder keeps what it is sent, and flowOf casts
 * each suspend lambda to the Function2 the builder takes.
 */
package app.flow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.Continuation

// Under Robolectric: coroutines look up android.os.Build, which only loads in its sandbox.
@RunWith(RobolectricTestRunner::class)
class FlowTest {
    // A Kotlin suspend block is the Function2 that FlowKt.flow takes.
    @Suppress("UNCHECKED_CAST")
    private fun <T> flowOf(block: suspend (FlowCollector<in T>) -> Unit): Flow<T> =
        FlowKt.flow(block as (FlowCollector<in T>, Continuation<Unit>) -> Any?)

    private class Recorder<T> : FlowCollector<T> {
        val values = mutableListOf<T>()
        override suspend fun emit(value: T) {
            values += value
        }
    }

    @Test
    fun eachCollectRunsTheBlockAnew() = runBlocking {
        var runs = 0
        val flow = flowOf<Int> { collector ->
            runs++
            for (i in 1..3) collector.emit(i)
        }
        // Building the flow ran nothing. Each of the two collects below runs the block once, and
        // each collector gets all three values.
        assertEquals(0, runs)
        val first = Recorder<Int>()
        val second = Recorder<Int>()
        flow.collect(first)
        flow.collect(second)
        assertEquals(2, runs)
        assertEquals(listOf(1, 2, 3), first.values)
        assertEquals(listOf(1, 2, 3), second.values)
    }

    @Test
    fun safeCollectorRefusesEmissionsFromAnotherCoroutineOrAfterTheEnd() = runBlocking {
        // withContext moves the emit to another dispatcher, so its context differs from the
        // collecting one and SafeCollector's check throws.
        val foreign = flowOf<Int> { collector -> withContext(Dispatchers.Default) { collector.emit(1) } }
        assertThrows(IllegalStateException::class.java) { runBlocking { foreign.collect(Recorder()) } }

        var leaked: FlowCollector<in Int>? = null
        val recorder = Recorder<Int>()
        // The block keeps its collector and returns. Once collect has finished, the test expects
        // emitting through it to be refused and the recorder to stay empty.
        flowOf<Int> { collector -> leaked = collector }.collect(recorder)
        assertThrows(IllegalStateException::class.java) { runBlocking { leaked!!.emit(2) } }
        assertEquals(emptyList<Int>(), recorder.values)
    }
}
