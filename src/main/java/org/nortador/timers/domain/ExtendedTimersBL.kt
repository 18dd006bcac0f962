package org.nortador.timers.domain

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.nortador.logfront.base.Logger
import org.nortador.timers.OrdinalUtils
import org.nortador.timers.OrdinalUtils.Companion.ordinal
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.SoundEffectPlayer

class ExtendedTimersBL(
    tickerFactory: TickerFactory,
    private val resourcesProvider: ResourcesProvider,
    private val player: SoundEffectPlayer,
    private val scope: CoroutineScope
) : ExtendedTimersUseCase {

    private val log = Logger.getInstance("ExtendedTimersBL")
    private val _timers = MutableStateFlow(emptyList<ExtendedTimer>())
    val timers: StateFlow<List<ExtendedTimer>> = _timers.asStateFlow()
    private val ticker: Flow<Unit> = tickerFactory.buildTicker()

    suspend fun start(
        locale: StateFlow<String>,
        onTimerAdded: (id: String) -> Unit,
        onTimerRemoved: (id: String) -> Unit
    ) {
        // Initialization and ticker launch happen only on the first call; every call then suspends
        // in locale.collect for as long as the flow emits.
        if (started == null) {
            OrdinalUtils.initialize(locale)
            processTicker(onTimerAdded, onTimerRemoved)
        }

        // Each locale emission rebuilds every tag from its stored ordinal, so a timer tagged by
        // number follows the language change.
        locale.collect { newLocale ->
            OrdinalUtils.replaceLocale(newLocale)
            updateAllTimerTags()
        }
    }

    val isPlayingSound: Boolean
        get() = player.isPlaying

    fun stopSound() {
        // The player is stopped only when it is playing.
        if (isPlayingSound) player.stop()
    }

    fun findByName(name: String): ExtendedTimer? {
        // A purely numeric name such as "3" is turned into the ordinal for 3 before comparing,
        // because numbered timers store the ordinal text as their tag. Blank names are compared as
        // they are.
        val timerToSearch = if (name.isNotBlank() && name.all(Char::isDigit)) {
            name.toInt().ordinal()
        } else {
            name
        }
        return timers.value.firstOrNull { it.tag == timerToSearch }
    }

    fun create(id: String, tag: String?, style: ExtendedTimer.Style, duration: Duration) {
        val builtTag = buildTag(tag)
        // Extract and store the ordinal for future updates
        val ordinal = getOrdinalFromTag(builtTag)
        // Only ordinal tags such as "2nd" get an ordinal. Word tags such as a localized "focus", and
        // names with digits such as "tea 2", keep their text across locale changes.
        if (ordinal != null) {
            timerOrdinals[id] = ordinal
        }
        val timeString = duration.toTimerTime()
        _timers.getAndUpdate { currentTimers ->
            currentTimers + ExtendedTimer(
                id = id,
                tag = builtTag,
                style = style,
                visibility = ExtendedTimer.Visibility.Visible,
                state = ExtendedTimer.State.Running,
                initialDuration = duration,
                remaining = timeString,
                remainingDuration = duration
            )
        }
    }

    fun cancel(id: String) {
        log.debug("Cancelling timer with id: $id")
        _timers.update { currentTimers ->
            currentTimers.filterNot { it.id == id }
        }
        // The ordinal is dropped along with the timer, so a later timer that reuses this id starts
        // without it.
        timerOrdinals.remove(id)
    }

    fun pause(id: String) {
        log.debug("Pausing timer with id: $id")
        updateTimer(id) { it.pauseTimer() }
    }

    fun resume(id: String) {
        log.debug("Resuming timer with id: $id")
        updateTimer(id) { it.resumeTimer() }
    }

    fun restart(id: String) {
        log.debug("Restarting timer with id: $id")
        updateTimer(id) { it.restartTimer() }
        // This drops the delayed finish scheduled when the timer ended, so the restarted timer is
        // not removed 10 seconds after finishing earlier.
        cancelJobs.remove(id)?.cancel()
    }

    fun show(id: String) {
        log.debug("Showing timer with id: $id")
        updateTimer(id) { it.showTimer() }
    }

    fun hide(id: String) {
        log.debug("Hiding timer with id: $id")
        updateTimer(id) { it.hideTimer() }
    }

    fun finish(id: String) {
        log.debug("Finishing timer with id: $id")
        _timers.update { currentTimers ->
            currentTimers.filterNot { it.id == id }
        }
        timerOrdinals.remove(id)
    }

    fun extend(id: String, duration: Duration) {
        log.debug("Extending timer with id $id in $duration")
        updateTimer(id) { it.extend(duration) }
    }

    fun compact(id: String) {
        log.debug("Compacting timer with id in $id")
        updateTimer(id) { it.compact() }
    }

    fun expand(id: String) {
        log.debug("Expanding timer with id in $id")
        updateTimer(id) { it.expand() }
    }

    /**
     * The same button restarts a finished timer, pauses a running one and resumes a paused one.
     * Unknown ids are ignored.
     */
    override fun onPlayPauseClick(id: String) {
        val timer = timers.value.firstOrNull { it.id == id }
        when {
            timer == null -> {}
            timer.state == ExtendedTimer.State.Finished -> restart(id)
            timer.state == ExtendedTimer.State.Running -> pause(id)
            timer.state == ExtendedTimer.State.Paused -> resume(id)
            else -> log.debug("Timer is not running or paused")
        }
    }

    override fun onHideClick(id: String) = hide(id)
    override fun onCancelClick(id: String) = cancel(id)
    override fun onCompactClick(id: String) = compact(id)
    override fun onExpandClick(id: String) = expand(id)

    private fun updateAllTimerTags() {
        _timers.update { currentTimers ->
            currentTimers.map { timer ->
                timer.copy(tag = updateTimerTag(timer))
            }
        }
    }

    // Store the original ordinal numbers for each timer
    private val timerOrdinals = mutableMapOf<String, Int>()

    /**
     * Extract ordinal number from a tag that follows the OrdinalUtils pattern
     */
    private fun getOrdinalFromTag(tag: String): Int? {
        // "2nd" gives 2. A tag that is not the current locale's ordinal of its digits, such as
        // "tea 2", gives null.
        return tag.filter(Char::isDigit).toIntOrNull()?.takeIf { it.ordinal() == tag }
    }

    /**
     * Update a timer's tag based on its ordinal number for the current locale
     */
    private fun updateTimerTag(timer: ExtendedTimer): String {
        // If we already have a stored ordinal for this timer, use it
        timerOrdinals[timer.id]?.let { ordinal ->
            return ordinal.ordinal()
        }

        // Extract ordinal from tag and store it if it's an ordinal tag
        val tagOrdinal = getOrdinalFromTag(timer.tag)
        // On first sight of an ordinal tag, its ordinal is cached so that later locale changes
        // reuse the same number.
        if (tagOrdinal != null) {
            timerOrdinals[timer.id] = tagOrdinal
            return tagOrdinal.ordinal()
        }

        return timer.tag
    }

    private fun processTicker(
        onTimerAdded: (id: String) -> Unit,
        onTimerRemoved: (id: String) -> Unit
    ) {
        // The job is stored in started so that later calls to start skip relaunching the ticker
        // and processor and only collect the locale again.
        started = scope.launch {
            log.debug("Observing timers ticker")
            launch {
                ticker.collect {
                    // Finish detection runs before the decrement, so a timer that reaches zero on
                    // one tick is marked finished on the next tick and shows zero for one tick.
                    _timers.getAndUpdate { currentTimers ->
                        currentTimers
                            .map { it.checkFinishedTimers() }
                            .map { it.updateRemaining() }
                    }
                }
            }
            launch {
                getTimersProcessorFlow(_timers, onTimerAdded, onTimerRemoved).collect()
            }
        }
    }

    private val cancelJobs = mutableMapOf<String, Job>()
    private var started: Job? = null

    /**
     * If the timer is running, it updates the remaining time.
     * If the timer is not running, it returns the same timer.
     */
    private fun ExtendedTimer.updateRemaining(): ExtendedTimer {
        // Each tick subtracts one second. Once the remaining duration reaches zero it stays there,
        // and checkFinishedTimers ends the timer on the next tick.
        return if (state == ExtendedTimer.State.Running && remainingDuration > 0.seconds) {
            log.debug("Timer $id is running. Updated remaining time: $remainingDuration")
            copy(
                remaining = (remainingDuration - 1.seconds).toTimerTime(),
                remainingDuration = remainingDuration - 1.seconds
            )
        } else {
            log.debug("Timer $id is not running. Not remaining update")
            this
        }
    }

    /**
     * If the timer is running and has no remaining time, it finishes the timer.
     * If the timer is not running, it returns the same timer.
     */
    private fun ExtendedTimer.checkFinishedTimers(): ExtendedTimer {
        if (state == ExtendedTimer.State.Running && remainingDuration == 0.seconds) {
            // A finished timer is removed 10 seconds later. The job is kept per id so that restart
            // can cancel the pending removal.
            cancelJobs[id] = scope.launch {
                log.debug("Timer $id has finished. Gratefully shutdown of 10 seconds")
                delay(10.seconds)
                if (isPlayingSound) stopSound()
                finish(id)
            }
            // If a sound is already playing, it is not started a second time when several timers
            // finish on the same tick.
            if (!isPlayingSound) playTimerSound()
            return finishTimer()
        }
        return this
    }

    private fun buildTag(tag: String?) = if (!tag.isNullOrEmpty()) {
        // Matching is case-insensitive. Only "focus", "bathroom" and "snack" are replaced with
        // resources, and any other text is kept as given.
        tag.localizeTag()
    } else {
        // Without a tag, the timer is named by the next free ordinal among the existing timers.
        _timers.value.getNextAvailableTag().ordinal()
    }

    private fun updateTimer(id: String, update: (ExtendedTimer) -> ExtendedTimer) {
        _timers.update { currentTimers ->
            currentTimers.map { timer ->
                if (timer.id == id) update(timer) else timer
            }
        }
    }

    private fun String.localizeTag() =
        when (lowercase()) {
            "focus" -> resourcesProvider.focus
            "bathroom" -> resourcesProvider.bathroom
            "snack" -> resourcesProvider.snack
            else -> this
        }

    private fun playTimerSound() = player.playTimer()

    private fun List<ExtendedTimer>.getNextAvailableTag(): Int {
        val usedTags = mapNotNull { timer ->
            timer.tag.takeIf { it.isNotBlank() }?.filter(Char::isDigit)?.toIntOrNull()
        }
        // This picks the lowest number not yet used. For example, tags 1, 2 and 4 give the range
        // 1..4 and return 3. Tags 1 and 1 give the range 1..3 and return 2.
        val nextTag = (1..(usedTags.size + 1))
            .firstOrNull { it !in usedTags }
        return nextTag ?: usedTags.maxOrNull()?.let { it + 1 }
        ?: 1
    }

    /**
     * Processes timers to detect added or removed timers in the DS. But only the ones with state different to [ExtendedTimer.State.NotAvailable]
     * @param addTimerToView is called when a new timer is added to the data source [timersFlow]
     * @param removeTimerFromView is called when a timer is removed from the data source [timersFlow]
     * @param timersFlow the data source of timers
     */
    private fun getTimersProcessorFlow(
        timersFlow: MutableStateFlow<List<ExtendedTimer>>,
        addTimerToView: (id: String) -> Unit,
        removeTimerFromView: (id: String) -> Unit
    ) = timersFlow
        .scan(
            initial = emptySet<String>() to emptyList<ExtendedTimer>()
        ) { (previousIds, _), latest ->
            val currentIds = latest
                .filter { it.state != ExtendedTimer.State.NotAvailable }
                .map { it.id }
                .toSet()

            (previousIds subtract currentIds).forEach(removeTimerFromView)
            (currentIds subtract previousIds).forEach(addTimerToView)
            // Only the latest list is passed on. The id set stays in the accumulator for the next
            // comparison.
            currentIds to latest
        }
        .map { it.second }

}

const val FOCUS: String = "focus"
const val BATHROOM: String = "focus"
const val SNACK: String = "focus"

fun ExtendedTimer.compact() = copy(expanded = false)

fun ExtendedTimer.expand() = copy(expanded = true)

fun ExtendedTimer.pauseTimer() = copy(state = ExtendedTimer.State.Paused)

fun ExtendedTimer.resumeTimer() = copy(state = ExtendedTimer.State.Running)

fun ExtendedTimer.showTimer() = copy(visibility = ExtendedTimer.Visibility.Visible)

fun ExtendedTimer.hideTimer() = copy(visibility = ExtendedTimer.Visibility.Hidden)

fun ExtendedTimer.finishTimer() = copy(state = ExtendedTimer.State.Finished)

/**
 * Resets both remaining fields from initialDuration, whatever state the timer was in.
 */
fun ExtendedTimer.restartTimer() = copy(
    state = ExtendedTimer.State.Running,
    remaining = initialDuration.toTimerTime(),
    remainingDuration = initialDuration
)

/**
 * The text is rebuilt from the summed duration so that remaining and remainingDuration stay in
 * step.
 */
private fun ExtendedTimer.extend(duration: Duration) = copy(
    remainingDuration = remainingDuration.plus(duration),
    remaining = (remainingDuration + duration).toTimerTime()
)

/**
 * Hours are not wrapped, so 90000 s gives "25:00:00". Under an hour the hour field is dropped: 125
 * s gives "02:05", 3725 s gives "01:02:05".
 */
fun Duration.toTimerTime() = if (inWholeHours > 0) {
    String.format(
        format = "%02d:%02d:%02d",
        inWholeHours,
        inWholeMinutes % 60,
        inWholeSeconds % 60
    )
} else {
    String.format(
        format = "%02d:%02d",
        inWholeMinutes % 60,
        inWholeSeconds % 60
    )
}

/**
 * Builds {"timers": [...]}, with one entry per timer in list order. An empty list gives an empty
 * array.
 */
fun List<ExtendedTimer>.toAgentContext() = JsonObject(
    mapOf("timers" to JsonArray(map {
        Json.encodeToJsonElement(
            serializer = ExtendedTimer.serializer(),
            value = it
        )
    }))
)
