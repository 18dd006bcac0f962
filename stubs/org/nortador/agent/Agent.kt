// Stand-in for the assistant host's agent SDK, which is the maker's and cannot be had: only the
// members that the timers agent and the console host call.
package org.nortador.agent

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

interface Agent {
    val keyCodes: List<String>
    val agentName: String
    val agentVersion: String
    val agentContext: Flow<JsonObject>

    suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {}

    suspend fun handleAction(action: Action, actionContext: ActionContext) {}

    suspend fun handleKeyEvent(keyEvent: KeyEvent, keyEventContext: KeyEventContext)
}

data class Intent(val intent: String, val params: JsonObject? = null)

data class Action(val action: String, val params: JsonObject? = null)

/** Implemented by the host: renderBlocked shows a title and the block of actions to choose from. */
interface IntentContext {
    val requestId: String

    suspend fun renderBlocked(title: String, block: JsonArray)
}

data class ActionContext(val requestId: String)

data class KeyEvent(val code: String)

class KeyEventContext

/** Collects actions as {label, action, params}; build() gives the block for renderBlocked. */
class RecommendationsBuilder {
    private val actions = mutableListOf<JsonObject>()

    fun addAction(label: String, action: String, params: JsonObject) {
        actions += buildJsonObject {
            put("label", JsonPrimitive(label))
            put("action", JsonPrimitive(action))
            put("params", params)
        }
    }

    fun build() = JsonArray(actions)
}
