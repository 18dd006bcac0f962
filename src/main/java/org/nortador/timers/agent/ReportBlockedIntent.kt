package org.nortador.timers.agent

import kotlinx.coroutines.CoroutineScope
import org.nortador.agent.IntentContext

/**
 * Always reports with the generic cannot-do-that message, whatever the blocked intent was.
 */
internal suspend fun ExtendedTimersAgent.reportBlockedIntent(intentContext: IntentContext) {
    alertSystem.intentBlocked(
        message = resourcesProvider.errorCannotDoThat,
        intentContext = intentContext
    )
}

/**
 * The block that parseParams launches when an intent's params do not parse.
 */
internal fun ExtendedTimersAgent.parseParamsFailure(
    intentContext: IntentContext
): suspend CoroutineScope.() -> Unit = { reportBlockedIntent(intentContext) }
