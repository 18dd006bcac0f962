/*
 * Emits Unit about once per second into a flow through a job launched in the given scope, and
 * keeps only the latest job, so starting another collection cancels the previous ticker.
 */
package org.nortador.timers.domain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlin.time.Duration.Companion.seconds

class TickerFactory(
    private val scope: CoroutineScope
) {
    private var tickerJob: Job? = null

    fun buildTicker(): Flow<Unit> {
        return channelFlow {
            tickerJob?.cancel()
            tickerJob = scope.launch {
                while (isActive) {
                    send(Unit)
                    delay(1.seconds)
                }
            }
            // When the collector stops, the job is cancelled so sending ends.
            awaitClose {
                tickerJob?.cancel()
            }
        }
    }
}
