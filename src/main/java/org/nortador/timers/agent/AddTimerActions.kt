/*
 * Turns timers into agent recommendation actions. Each timer adds one action keyed by its tag,
 * carrying the given action name and params that the builder makes for that timer from the shared
 * set-timer params. disambiguateTimersBlock runs this on a fresh builder and returns the built
 * result.
 */
package org.nortador.timers.agent

import kotlinx.serialization.json.JsonObject
import org.nortador.agent.RecommendationsBuilder
import org.nortador.timers.domain.ExtendedTimer

internal fun RecommendationsBuilder.addTimerActions(
    timers: List<ExtendedTimer>,
    timerAction: String,
    timerParamsBuilder: (ExtendedTimer, ExtendedTimersAgent.SetTimerParams) -> JsonObject,
    setTimerParams: ExtendedTimersAgent.SetTimerParams
) {
    // Actions are added in list order, and an empty list adds none.
    timers.forEach { timer ->
        addAction(
            timer.tag,
            timerAction,
            timerParamsBuilder(
                timer,
                setTimerParams
            )
        )
    }
}

/**
 * The block of a "which timer?" question: one action per timer. Without params, each action is
 * built from empty ones.
 */
internal fun disambiguateTimersBlock(
    timers: List<ExtendedTimer>,
    timerAction: String,
    timerParamsBuilder: (ExtendedTimer, ExtendedTimersAgent.SetTimerParams?) -> JsonObject,
    setTimerParams: ExtendedTimersAgent.SetTimerParams?
) = RecommendationsBuilder().apply {
    addTimerActions(
        timers,
        timerAction,
        timerParamsBuilder,
        setTimerParams ?: ExtendedTimersAgent.SetTimerParams()
    )
}.build()
