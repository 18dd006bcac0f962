/*
 * Drives the timers module through a fake host, the same way the assistant would, and checks what
 * the host sees afterwards. Host builds ExtendedTimers on the test's background scope. Intents and
 * actions go through the agent with request ids r1, r2 and so on, and these ids become the timer
 * ids. Alerts, blocked prompts, add and remove callbacks and the sound state are recorded in lists
 * and flags that each test checks. Virtual time moves only through wait, so countdowns, ringing
 * and the removal 10 s after finishing can be checked second by second.
 */
package org.nortador.timers

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEvent
import org.nortador.agent.KeyEventContext
import org.nortador.timers.OrdinalUtils.Companion.fixSpanishFormatting
import org.nortador.timers.agent.AgentContextFlow
import org.nortador.timers.domain.ExtendedTimer.State
import org.nortador.timers.domain.ExtendedTimer.Style
import org.nortador.timers.domain.ExtendedTimer.Visibility
import org.nortador.timers.domain.ExtendedTimersUseCase
import org.nortador.timers.domain.toTimerTime

/**
 * Set-timer params with no name, which give an unnamed timer tagged by ordinal.
 */
private const val FIVE_MINUTES = """{"timer_duration":{"unit":"min","amount":5}}"""

/**
 * Alert keys return their own names, so the lists in host.alerts read as keys. focus, snack and
 * bathroom return Spanish words, so a tag shows whether a spoken name was mapped to a resource.
 */
private object Strings : ResourcesProvider {
    override val errorTooLong = "errorTooLong"
    override val errorMultipleTimers = "errorMultipleTimers"
    override val errorCannotDoThat = "errorCannotDoThat"
    override val alreadyPaused = "alreadyPaused"
    override val focus = "Enfoque"
    override val snack = "Merienda"
    override val bathroom = "Baño"
    override val alreadyRunning = "alreadyRunning"
    override val alreadyHide = "alreadyHide"
    override val alreadyShown = "alreadyShown"
    override val missingDuration = "missingDuration"
    override val whichTimer = "whichTimer"
}

/** What the host hands in, recording what the module reports back. */
private class Host(scope: CoroutineScope) : AlertSystem, SoundEffectPlayer {
    val alerts = mutableListOf<String>()
    /**
     * Each prompt from renderBlocked is kept as its title with the block of choices.
     */
    val blocked = mutableListOf<Pair<String, JsonArray>>()
    val added = mutableListOf<String>()
    val removed = mutableListOf<String>()
    val locale = MutableStateFlow("en")
    override var isPlaying = false
    /**
     * One counter is shared by intent and action, so ids keep counting across both. For example,
     * two intents and then four actions make the next request r7.
     */
    private var requests = 0

    /**
     * The module's own callbacks land in added and removed.
     */
    val module = ExtendedTimers(
        this, Strings, this, scope, locale, emptyList(), "timers", "1",
        { added += it }, { removed += it }
    )
    /**
     * Reads the StateFlow's current value on every access, so it shows each change without any
     * collecting.
     */
    val timers get() = module.timersBusinessLogic.timers.value

    override suspend fun intentBlocked(message: String, intentContext: IntentContext) {
        alerts += message
    }

    override fun playTimer() {
        isPlaying = true
    }

    override fun stop() {
        isPlaying = false
    }

    suspend fun intent(name: String, params: String = "{}") {
        val context = object : IntentContext {
            // The id is taken once per context object. SET_TIMER uses this id as the new timer's
            // id.
            override val requestId = "r${++requests}"
            override suspend fun renderBlocked(title: String, block: JsonArray) {
                blocked += title to block
            }
        }
        module.agent.handleIntent(Intent(name, Json.parseToJsonElement(params).jsonObject), context)
    }

    suspend fun action(name: String, params: String?) = module.agent.handleAction(
        Action(name, params?.let { Json.parseToJsonElement(it).jsonObject }),
        ActionContext("r${++requests}")
    )

    /**
     * single throws if no timer, or more than one, has this id.
     */
    fun timer(id: String) = timers.single { it.id == id }
}

/**
 * backgroundScope cancels the module's coroutines when runTest ends. runCurrent lets any work that
 * building the module queued run before the first intent.
 */
private fun TestScope.host() = Host(backgroundScope).also { runCurrent() }

private fun TestScope.wait(seconds: Int) {
    // advanceTimeBy does not run tasks that are due exactly at the new time. runCurrent after it
    // runs them, so wait(3) also covers a tick due at the third second.
    advanceTimeBy(seconds * 1000L)
    runCurrent()
}

class ExtendedTimersTest {
    @Test
    fun `set a timer`() = runTest {
        val host = host()
        host.intent("SET_TIMER", FIVE_MINUTES)
        // The spoken name Focus maps to the focus resource, which gives the tag Enfoque and the
        // Focus style. The unnamed timer gets the ordinal 1st instead.
        host.intent("SET_TIMER", """{"timer_name":"Focus","timer_duration":{"unit":"s","amount":30}}""")
        assertEquals(listOf("r1" to "1st", "r2" to "Enfoque"), host.timers.map { it.id to it.tag })
        assertEquals(Style.Focus, host.timer("r2").style)
        assertEquals(State.Running to Visibility.Visible, host.timer("r1").let { it.state to it.visibility })

        // One day is rejected as too long. Naming a timer 1st, which is the tag of a running
        // timer, gives alreadyRunning. Neither request adds a timer.
        host.intent("SET_TIMER", """{"timer_duration":{"unit":"d","amount":1}}""")
        host.intent("SET_TIMER", """{"timer_name":"1st","timer_duration":{"unit":"s","amount":30}}""")
        assertEquals(listOf("errorTooLong", "alreadyRunning"), host.alerts)
        assertEquals(2, host.timers.size)
    }

    @Test
    fun `a timer counts down, rings at zero and is removed 10 s later`() = runTest {
        val host = host()
        host.intent("SET_TIMER", """{"timer_duration":{"unit":"s","amount":3}}""")
        // With a 3 s timer, after 1 s the text is 00:02. At 4 s it is past zero and ringing. At 14
        // s it is past the 13 s removal point, so it is gone and the sound has stopped.
        wait(1)
        assertEquals("00:02", host.timer("r1").remaining)
        assertEquals(2.seconds, host.timer("r1").remainingDuration)
        wait(3)
        assertEquals(State.Finished, host.timer("r1").state)
        assertTrue(host.isPlaying)
        wait(10)
        assertEquals(emptyList<Any>(), host.timers)
        assertFalse(host.isPlaying)
        assertEquals(listOf("r1"), host.added)
        assertEquals(listOf("r1"), host.removed)
    }

    @Test
    fun `pause and resume`() = runTest {
        val host = host()
        host.intent("SET_TIMER", FIVE_MINUTES)
        host.intent("PAUSE_TIMER")
        // While paused the time stays at 05:00 even as seconds pass. Pausing twice gives
        // alreadyPaused, and resuming twice gives alreadyRunning.
        wait(3)
        assertEquals(State.Paused, host.timer("r1").state)
        assertEquals("05:00", host.timer("r1").remaining)
        host.intent("PAUSE_TIMER")
        host.intent("RESUME_TIMER")
        assertEquals(State.Running, host.timer("r1").state)
        host.intent("RESUME_TIMER")
        // Lets any still-queued work run before the alerts are read.
        runCurrent()
        assertEquals(listOf("alreadyPaused", "alreadyRunning"), host.alerts)
    }

    @Test
    fun `cancel a timer`() = runTest {
        val host = host()
        host.intent("SET_TIMER", FIVE_MINUTES)
        host.intent("CANCEL_TIMER")
        assertEquals(emptyList<Any>(), host.timers)
    }

    @Test
    fun `restart a finished timer`() = runTest {
        val host = host()
        host.intent("SET_TIMER", """{"timer_duration":{"unit":"min","amount":1}}""")
        // The timer finishes at 60 s, and without the restart it would be removed at 70 s. After
        // restarting at 62 s and waiting 11 s (73 s in all) it is still running, so the restart
        // stopped that removal.
        wait(62)
        assertEquals(State.Finished, host.timer("r1").state)
        host.intent("RESTART_TIMER")
        assertEquals("01:00", host.timer("r1").remaining)
        wait(11)
        assertEquals(State.Running, host.timer("r1").state)
    }

    @Test
    fun `extend a timer`() = runTest {
        val host = host()
        host.intent("SET_TIMER", FIVE_MINUTES)
        host.intent("EXTEND_TIMER", """{"timer_duration":{"unit":"min","amount":2}}""")
        assertEquals(7.minutes, host.timer("r1").remainingDuration)
        assertEquals("07:00", host.timer("r1").remaining)
        // Extending with no duration, or with one day, both give missingDuration rather than
        // errorTooLong.
        host.intent("EXTEND_TIMER")
        host.intent("EXTEND_TIMER", """{"timer_duration":{"unit":"d","amount":1}}""")
        assertEquals(listOf("missingDuration", "missingDuration"), host.alerts)
    }

    @Test
    fun `show and hide`() = runTest {
        val host = host()
        host.intent("SET_TIMER", FIVE_MINUTES)
        host.intent("SET_TIMER", FIVE_MINUTES)
        host.intent("CLOSE", """{"all_timers":true}""")
        assertEquals(listOf(Visibility.Hidden, Visibility.Hidden), host.timers.map { it.visibility })
        // Both timers are already hidden, so closing 1st gives alreadyHide. Opening 2nd shows it,
        // and opening it again gives alreadyShown.
        host.intent("CLOSE", """{"timer_name":"1st"}""")
        host.intent("OPEN", """{"timer_name":"2nd"}""")
        host.intent("OPEN", """{"timer_name":"2nd"}""")
        assertEquals(Visibility.Visible, host.timer("r2").visibility)
        assertEquals(listOf("alreadyHide", "alreadyShown"), host.alerts)
    }

    @Test
    fun `compact and expand`() = runTest {
        val host = host()
        host.intent("SET_TIMER", FIVE_MINUTES)
        host.intent("COMPACT_TIMER")
        assertFalse(host.timer("r1").expanded)
        host.intent("EXPAND_TIMER")
        assertTrue(host.timer("r1").expanded)
    }

    @Test
    fun `several candidate timers ask which timer`() = runTest {
        val host = host()
        host.intent("SET_TIMER", FIVE_MINUTES)
        host.intent("SET_TIMER", FIVE_MINUTES)
        // No timer is named and two match, so nothing is extended. Instead the host gets a
        // whichTimer block with one choice per timer. Each choice carries its timer_id plus the
        // original params, so choosing it runs the same action on that timer.
        host.intent("EXTEND_TIMER", """{"timer_duration":{"unit":"min","amount":2}}""")
        val (title, block) = host.blocked.single()
        assertEquals("whichTimer", title)
        assertEquals(
            Json.parseToJsonElement(
                """[{"label":"1st","action":"EXTEND_TIMER","params":{"timer_id":"r1","timer_duration":{"unit":"min","amount":2}}},
                   {"label":"2nd","action":"EXTEND_TIMER","params":{"timer_id":"r2","timer_duration":{"unit":"min","amount":2}}}]"""
            ),
            block
        )
        assertEquals(listOf(5.minutes, 5.minutes), host.timers.map { it.remainingDuration })
    }

    @Test
    fun `an action acts on the chosen timer`() = runTest {
        val host = host()
        host.intent("SET_TIMER", FIVE_MINUTES)
        host.intent("SET_TIMER", FIVE_MINUTES)
        // Actions go by timer_id, so only r2 changes: 5 + 2 = 7 minutes, and it is paused.
        host.action("EXTEND_TIMER", """{"timer_id":"r2","timer_duration":{"unit":"min","amount":2}}""")
        host.action("PAUSE_TIMER", """{"timer_id":"r2"}""")
        assertEquals(listOf(5.minutes, 7.minutes), host.timers.map { it.remainingDuration })
        assertEquals(listOf(State.Running, State.Paused), host.timers.map { it.state })

        // An empty timer_id, or no params at all, cancels nothing.
        host.action("CANCEL_TIMER", """{"timer_id":""}""")
        host.action("CANCEL_TIMER", null)
        assertEquals(2, host.timers.size)

        // The spoken name snack maps to the snack resource. The id is r7 because r1 to r6 went to
        // the two intents and four actions before it.
        host.action("SET_TIMER", """{"timer_name":"snack","timer_duration":{"unit":"s","amount":30}}""")
        assertEquals("r7" to "Merienda", host.timers.last().let { it.id to it.tag })
    }

    @Test
    fun `any key silences the sound`() = runTest {
        val host = host()
        host.intent("SET_TIMER", """{"timer_duration":{"unit":"s","amount":1}}""")
        wait(2)
        assertTrue(host.isPlaying)
        // The key code is OK here, but the test name says any key stops the ringing.
        host.module.agent.handleKeyEvent(KeyEvent("OK"), KeyEventContext())
        assertFalse(host.isPlaying)
    }

    @Test
    fun `the agent context follows every change`() = runTest {
        val host = host()
        val contexts = mutableListOf<JsonObject>()
        backgroundScope.launch { host.module.agent.agentContext.collect { contexts += it } }
        runCurrent()
        host.intent("SET_TIMER", FIVE_MINUTES)
        runCurrent()
        host.intent("PAUSE_TIMER")
        runCurrent()
        // The first value collected is the empty list, emitted before any timer exists.
        assertEquals("""{"timers":[]}""", contexts.first().toString())
        val timer = contexts.last()["timers"]!!.jsonArray.single().jsonObject
        assertEquals("r1", timer["id"]!!.jsonPrimitive.content)
        assertEquals("1st", timer["tag"]!!.jsonPrimitive.content)
        // State, visibility and style are checked only by how their JSON text ends.
        assertTrue(timer["state"].toString().endsWith("""State.Paused"}"""))
        assertTrue(timer["visibility"].toString().endsWith("""Visibility.Visible"}"""))
        assertTrue(timer["style"].toString().endsWith("""Style.Default"}"""))
        // A fresh AgentContextFlow over the same timers gives the same first value as the agent's
        // latest one.
        assertEquals(contexts.last(), AgentContextFlow(host.module.timersBusinessLogic.timers).first())
    }

    @Test
    fun `tags follow the language`() = runTest {
        val host = host()
        host.intent("SET_TIMER", FIVE_MINUTES)
        host.intent("SET_TIMER", """{"timer_name":"focus","timer_duration":{"unit":"s","amount":30}}""")
        // The name tea 2 has no resource, so it is kept as spoken.
        host.intent("SET_TIMER", """{"timer_name":"tea 2","timer_duration":{"unit":"s","amount":30}}""")
        // Changing the locale retranslates the tags that exist: 1st becomes 1.º and Enfoque stays.
        // The Spanish ordinal is then found by the name 1.
        host.locale.value = "es"
        runCurrent()
        assertEquals(listOf("1.º", "Enfoque", "tea 2"), host.timers.map { it.tag })
        host.intent("PAUSE_TIMER", """{"timer_name":"1"}""")
        assertEquals(State.Paused, host.timer("r1").state)
    }

    @Test
    fun `widget buttons`() = runTest {
        val host = host()
        // The business logic is also the widget's use case, and each button acts on the id it is
        // given.
        val buttons: ExtendedTimersUseCase = host.module.timersBusinessLogic
        host.intent("SET_TIMER", """{"timer_duration":{"unit":"s","amount":1}}""")
        buttons.onPlayPauseClick("r1")
        assertEquals(State.Paused, host.timer("r1").state)
        buttons.onPlayPauseClick("r1")
        assertEquals(State.Running, host.timer("r1").state)
        // By now the 1 s timer has finished. Play/pause on a finished timer sets it running again,
        // and it shows 00:01.
        wait(2)
        buttons.onPlayPauseClick("r1")
        assertEquals(State.Running to "00:01", host.timer("r1").let { it.state to it.remaining })
        buttons.onHideClick("r1")
        buttons.onCompactClick("r1")
        assertEquals(Visibility.Hidden to false, host.timer("r1").let { it.visibility to it.expanded })
        buttons.onExpandClick("r1")
        assertTrue(host.timer("r1").expanded)
        buttons.onCancelClick("r1")
        assertEquals(emptyList<Any>(), host.timers)
    }

    @Test
    fun `params that do not parse give the generic alert`() = runTest {
        val host = host()
        // A duration given as a bare number does not parse, so the generic alert is given.
        host.intent("SET_TIMER", """{"timer_duration":5}""")
        runCurrent()
        assertEquals(listOf("errorCannotDoThat"), host.alerts)
    }

    @Test
    fun `at most ten timers of at most 24 hours`() = runTest {
        val host = host()
        // 24 h is accepted, but 86401 s (24 h plus 1 s) is too long.
        host.intent("SET_TIMER", """{"timer_duration":{"unit":"h","amount":24}}""")
        host.intent("SET_TIMER", """{"timer_duration":{"unit":"s","amount":86401}}""")
        assertEquals(listOf("errorTooLong"), host.alerts)
        // These nine join the 24 h timer to make ten. The eleventh is refused with
        // errorMultipleTimers.
        repeat(9) { host.intent("SET_TIMER", FIVE_MINUTES) }
        host.intent("SET_TIMER", FIVE_MINUTES)
        assertEquals(listOf("errorTooLong", "errorMultipleTimers"), host.alerts)
        assertEquals(10, host.timers.size)
    }

    @Test
    fun `a new timer takes the lowest free ordinal`() = runTest {
        val host = host()
        repeat(4) { host.intent("SET_TIMER", FIVE_MINUTES) }
        // Cancelling 3rd frees its ordinal. The next timer takes 3rd, the lowest free ordinal,
        // rather than 5th, but it goes at the end of the list.
        host.intent("CANCEL_TIMER", """{"timer_name":"3rd"}""")
        host.intent("SET_TIMER", FIVE_MINUTES)
        assertEquals(listOf("1st", "2nd", "4th", "3rd"), host.timers.map { it.tag })
    }

    @Test
    fun `timer text drops the hours under an hour`() {
        // Under an hour the text is mm:ss (125 s gives 02:05). From an hour up it is hh:mm:ss
        // (3725 s is 1 h 2 min 5 s).
        assertEquals("02:05", 125.seconds.toTimerTime())
        assertEquals("01:02:05", 3725.seconds.toTimerTime())
    }

    @Test
    fun `spanish ordinals get their dot`() {
        // A dot goes in before º or ª, and a dot after ª is moved in front of it. Text with no
        // such sign is left as it is.
        assertEquals("1.º", "1º".fixSpanishFormatting())
        assertEquals("2.ª", "2ª.".fixSpanishFormatting())
        assertEquals("3rd", "3rd".fixSpanishFormatting())
    }
}
