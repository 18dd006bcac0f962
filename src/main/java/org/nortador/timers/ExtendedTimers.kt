package org.nortador.timers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.nortador.agent.Agent
import org.nortador.timers.agent.ExtendedTimersAgent
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.TickerFactory

/**
 * The module's start: builds the ticker, the business logic and the agent from what the host hands
 * in, and starts the business logic in the scope. The host's view reads timersBusinessLogic.timers
 * and calls its buttons.
 */
class ExtendedTimers(
    alertSystem: AlertSystem,
    resourcesProvider: ResourcesProvider,
    player: SoundEffectPlayer,
    scope: CoroutineScope,
    locale: StateFlow<String>,
    keyCodes: List<String>,
    agentName: String,
    agentVersion: String,
    onTimerAdded: (id: String) -> Unit,
    onTimerRemoved: (id: String) -> Unit
) {
    /**
     * The agent below takes this field, and Kotlin runs property initializers in declaration
     * order, so this one must stay above it. Otherwise the agent would get null.
     */
    val timersBusinessLogic =
        ExtendedTimersBL(TickerFactory(scope), resourcesProvider, player, scope)

    val agent: Agent = ExtendedTimersAgent(
        timersBusinessLogic = timersBusinessLogic,
        alertSystem = alertSystem,
        scope = scope,
        resourcesProvider = resourcesProvider,
        keyCodes = keyCodes,
        agentName = agentName,
        agentVersion = agentVersion
    )

    /**
     * This runs after both properties are set, because it comes after them in the class body.
     */
    init {
        // Undispatched, so that OrdinalUtils is initialized before the first intent can arrive.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            timersBusinessLogic.start(locale, onTimerAdded, onTimerRemoved)
        }
    }
}
