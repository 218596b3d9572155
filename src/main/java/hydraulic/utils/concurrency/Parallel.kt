package hydraulic.utils.concurrency

import hydraulic.app.ProgressTracker

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the block for every item in parallel and reports each finished item to the tracker. Waits
 * for all of them, then rethrows the first failure unchanged.
 */
fun <T> Collection<T>.safeParallelForEachWithProgress(tracker: ProgressTracker, title: String, block: (T) -> Unit) {
    val done = AtomicInteger()
    val executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
    try {
        val futures = map { item ->
            executor.submit {
                try {
                    block(item)
                } finally {
                    tracker.report(title, done.incrementAndGet(), size)
                }
            }
        }
        val failures = futures.mapNotNull { future ->
            try {
                future.get()
                null
            } catch (e: ExecutionException) {
                e.cause
            }
        }
        failures.firstOrNull()?.let { throw it }
    } finally {
        executor.shutdown()
    }
}
