/*
 * Presents a flow of timer lists as a flow of agent-context JSON, mapping each list through
 * AgentContextCollector only when collected.
 */
package org.nortador.timers.agent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import org.nortador.timers.domain.ExtendedTimer

class AgentContextFlow(private val source: Flow<List<ExtendedTimer>>) : Flow<JsonObject> {
    override suspend fun collect(collector: FlowCollector<JsonObject>) {
        source.collect(AgentContextCollector(collector))
    }
}
