package org.nortador.timers.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration

const val FOCUS: String = "focus"
const val BATHROOM: String = "focus"
const val SNACK: String = "focus"

fun ExtendedTimer.compact() = copy(isExpanded = false)

fun ExtendedTimer.expand() = copy(isExpanded = true)

fun ExtendedTimer.pauseTimer() = copy(state = ExtendedTimer.State.Paused)

fun ExtendedTimer.resumeTimer() = copy(state = ExtendedTimer.State.Running)

fun ExtendedTimer.showTimer() = copy(visibility = ExtendedTimer.Visibility.Visible)

fun ExtendedTimer.hideTimer() = copy(visibility = ExtendedTimer.Visibility.Hidden)

fun ExtendedTimer.finishTimer() = copy(state = ExtendedTimer.State.Finished)

/**
 * Resets both remaining fields from initialDuration, whatever state the timer was in.
 */
fun ExtendedTimer.restartTimer() = copy(
    state = ExtendedTimer.State.Running,
    remainingTime = initialDuration.toTimerTime(),
    remainingDuration = initialDuration
)

/**
 * The text is rebuilt from the summed duration so that remainingTime and remainingDuration stay in
 * step.
 */
private fun ExtendedTimer.extend(duration: Duration) = copy(
    remainingDuration = remainingDuration.plus(duration),
    remainingTime = (remainingDuration + duration).toTimerTime()
)

/**
 * Hours are not wrapped, so 90000 s gives "25:00:00". Under an hour the hour field is dropped: 125
 * s gives "02:05", 3725 s gives "01:02:05".
 */
fun Duration.toTimerTime() = if (inWholeHours > 0) {
    String.format(
        format = "%02d:%02d:%02d",
        inWholeHours,
        inWholeMinutes % 60,
        inWholeSeconds % 60
    )
} else {
    String.format(
        format = "%02d:%02d",
        inWholeMinutes % 60,
        inWholeSeconds % 60
    )
}

/**
 * Builds {"timers": [...]}, with one entry per timer in list order. An empty list gives an empty
 * array.
 */
fun List<ExtendedTimer>.toAgentContext() = JsonObject(
    mapOf("timers" to JsonArray(map {
        Json.encodeToJsonElement(
            serializer = ExtendedTimer.serializer(),
            value = it
        )
    }))
)
