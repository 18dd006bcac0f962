package org.nortador.timers.agent

import org.nortador.agent.IntentContext

/**
 * Always reports with the generic cannot-do-that message, whatever the blocked intent was.
 */
internal suspend fun ExtendedTimersAgent.reportBlockedIntent(intentContext: IntentContext) {
    alertSystem.intentBlocked(
        message = resourcesProvider.getErrorCannotDoThat(),
        intentContext = intentContext
    )
}
