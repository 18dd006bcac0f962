/*
 * Adapts a JSON collector to accept timer lists. Each emitted list is converted to agent context
 * with toAgentContext before it is forwarded downstream.
 */
package org.nortador.timers.agent

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import org.nortador.timers.domain.ExtendedTimer
import org.nortador.timers.domain.toAgentContext

class AgentContextCollector(private val collector: FlowCollector<JsonObject>) :
    FlowCollector<List<ExtendedTimer>> {
    override suspend fun emit(value: List<ExtendedTimer>) {
        collector.emit(value.toAgentContext())
    }
}
