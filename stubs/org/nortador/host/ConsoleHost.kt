// Stand-in for the assistant host, which is the maker's and cannot be had: a console that plays the
// host's part for the timers agent, reading one command a line from standard input (see USAGE).
package org.nortador.host

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEvent
import org.nortador.agent.KeyEventContext
import org.nortador.timers.AlertSystem
import org.nortador.timers.ExtendedTimers
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.SoundEffectPlayer
import org.nortador.timers.domain.ExtendedTimersUseCase

private const val USAGE = "usage: intent NAME [JSON] | action NAME [JSON] | key CODE | " +
    "click playpause|hide|compact|expand|cancel ID | locale TAG | timers"

private object EnglishResources : ResourcesProvider {
    override val errorTooLong = "Timers can be set for up to 24 hours."
    override val errorMultipleTimers = "You can have up to 10 timers."
    override val errorCannotDoThat = "Sorry, I can't do that."
    override val alreadyPaused = "That timer is already paused."
    override val focus = "Focus"
    override val snack = "Snack"
    override val bathroom = "Bathroom"
    override val alreadyRunning = "That timer is already running."
    override val alreadyHide = "That timer is already hidden."
    override val alreadyShown = "That timer is already shown."
    override val missingDuration = "For how long?"
    override val whichTimer = "Which timer?"
}

/** The speaker, a device: it only says what it does. */
private class ConsoleSpeaker : SoundEffectPlayer {
    override var isPlaying = false
        private set

    override fun playTimer() {
        isPlaying = true
        println("sound: playing")
    }

    override fun stop() {
        isPlaying = false
        println("sound: stopped")
    }
}

private class ConsoleIntentContext(override val requestId: String) : IntentContext {
    override suspend fun renderBlocked(title: String, block: JsonArray) {
        println("blocked: $title")
        block.map { it.jsonObject }.forEach {
            val label = it["label"]?.jsonPrimitive?.content
            println("  $label ${it["action"]?.jsonPrimitive?.content} ${it["params"]}")
        }
    }
}

/** Reads one command line into what it does; a line it cannot read throws. */
private fun ExtendedTimers.command(
    line: String,
    locale: MutableStateFlow<String>,
    requestId: String
): suspend () -> Unit {
    val words = line.trim().split(Regex("\\s+"), limit = 3)
    val params = { words.getOrNull(2)?.let { Json.parseToJsonElement(it).jsonObject } }
    val buttons: ExtendedTimersUseCase = timersBusinessLogic
    return when (words[0]) {
        "intent" -> {
            val intent = Intent(words[1], params())
            suspend { agent.handleIntent(intent, ConsoleIntentContext(requestId)) }
        }
        "action" -> {
            val action = Action(words[1], params())
            suspend { agent.handleAction(action, ActionContext(requestId)) }
        }
        "key" -> {
            val keyEvent = KeyEvent(words[1])
            suspend { agent.handleKeyEvent(keyEvent, KeyEventContext()) }
        }
        "locale" -> {
            val tag = words[1]
            suspend { locale.value = tag }
        }
        "timers" -> suspend {
            timersBusinessLogic.timers.value.forEach {
                val shown = "${it.state} ${it.visibility} expanded=${it.expanded}"
                println("${it.id} ${it.tag} $shown ${it.remaining}")
            }
        }
        "click" -> {
            val id = words[2]
            when (words[1]) {
                "playpause" -> suspend { buttons.onPlayPauseClick(id) }
                "hide" -> suspend { buttons.onHideClick(id) }
                "compact" -> suspend { buttons.onCompactClick(id) }
                "expand" -> suspend { buttons.onExpandClick(id) }
                "cancel" -> suspend { buttons.onCancelClick(id) }
                else -> error(USAGE)
            }
        }
        else -> error(USAGE)
    }
}

fun main() = runBlocking {
    val locale = MutableStateFlow("en")
    val timers = ExtendedTimers(
        alertSystem = object : AlertSystem {
            override suspend fun intentBlocked(message: String, intentContext: IntentContext) =
                println("alert: $message")
        },
        resourcesProvider = EnglishResources,
        player = ConsoleSpeaker(),
        scope = this,
        locale = locale,
        keyCodes = listOf("OK", "BACK"),
        agentName = "timers",
        agentVersion = "1.0",
        onTimerAdded = { println("added: $it") },
        onTimerRemoved = { println("removed: $it") }
    )
    launch { timers.agent.agentContext.collect { println("context: $it") } }
    var requests = 0
    while (true) {
        val line = withContext(Dispatchers.IO) { readlnOrNull() } ?: break
        if (line.isBlank()) continue
        val command = try {
            timers.command(line, locale, "r${++requests}")
        } catch (e: RuntimeException) {
            suspend { println(USAGE) }
        }
        command()
    }
    coroutineContext.cancelChildren()
}
