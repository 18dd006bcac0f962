/*
 * Receives the message for a blocked intent, together with that intent's context.
 */
package org.nortador.timers

import org.nortador.agent.IntentContext

interface AlertSystem {
    suspend fun intentBlocked(message: String, intentContext: IntentContext)
}
