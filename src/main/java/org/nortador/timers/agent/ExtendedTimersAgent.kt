/*
 * Connects agent intents, actions and key events to the timer operations in ExtendedTimersBL.
 * Intent params are decoded into SetTimerParams or GenericTimerParams. The agent then acts on a
 * lone timer or a named timer; failing that, on the only timer that passes a per-intent filter;
 * failing that, it renders a blocked disambiguation view whose entries carry a timer_id. Actions
 * that arrive later are decoded as TimerAction and sent straight to the business logic by id.
 * Rejected requests are reported through alertSystem.intentBlocked, and agentContext mirrors the
 * business-logic timers flow.
 */
package org.nortador.timers.agent

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Agent
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEvent
import org.nortador.agent.KeyEventContext
import org.nortador.logfront.base.Logger
import org.nortador.timers.AlertSystem
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.toJsonElement
import org.nortador.timers.domain.ExtendedTimer
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.toAgentContext

/**
 * The default Json ignores unknown keys, so params with extra fields still decode. The scope is
 * used both for agentContext sharing and for the alerts launched from non-suspending helpers.
 */
internal class ExtendedTimersAgent(
  private val timersBusinessLogic: ExtendedTimersBL,
  internal val alertSystem: AlertSystem,
  private val json: Json = Json { ignoreUnknownKeys = true },
  private val scope: CoroutineScope,
  internal val resourcesProvider: ResourcesProvider,
  override val keyCodes: List<String>,
  override val agentName: String,
  override val agentVersion: String,
) : Agent {

  companion object {
    const val SET_TIMER = "SET_TIMER"
    const val CANCEL_TIMER = "CANCEL_TIMER"
    const val PAUSE_TIMER = "PAUSE_TIMER"
    const val RESUME_TIMER = "RESUME_TIMER"
    const val RESTART_TIMER = "RESTART_TIMER"
    const val EXTEND_TIMER = "EXTEND_TIMER"
    const val OPEN = "OPEN"
    const val CLOSE = "CLOSE"
    const val COMPACT_TIMER = "COMPACT_TIMER"
    const val EXPAND_TIMER = "EXPAND_TIMER"

    /**
     * Inclusive cap checked by both create paths: 24 hours is accepted and 25 hours is refused.
     */
    private val MAX_TIMER_DURATION = 1.days
  }

  private val log = Logger.getInstance("ExtendedTimersAgent")

  // Built on first access. The upstream map starts only when the first subscriber arrives, and its
  // seed is computed from the current timers value, so early readers see the real state rather
  // than an empty one.
  override val agentContext by lazy {
    timersBusinessLogic.timers
      .map { it.toAgentContext() }
      .stateIn(
        scope,
        SharingStarted.Lazily,
        timersBusinessLogic.timers.value.toAgentContext(),
      )
  }

  // Each branch picks a disambiguation filter, an action-params builder and the operation to run.
  // Unknown intent names fall through to the Agent default.
  override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
    log.debug("Handling intent: $intent")
    when (intent.intent) {
      SET_TIMER -> create(intent, intentContext)
      RESTART_TIMER -> {
        // Only Finished timers are offered when the target is ambiguous, and no params are
        // validated.
        handleTimerOperation(
          intent,
          intentContext,
          disambiguationString,
          RESTART_TIMER,
          { it.state == ExtendedTimer.State.Finished },
          { timer, _ -> buildJsonObject { put("timer_id", timer.id.toJsonElement()) } },
          timerParamsValidator = null,
          timerParamsValidatorErrorMessage = null,
          { timer, _ -> restartTimer(timer) },
        )
      }

      // Goes through handleGenericOperation so that all_timers can apply the operation to every
      // timer. Only Hidden timers are offered for disambiguation.
      OPEN -> {
        handleGenericOperation(
          intent,
          intentContext,
          disambiguationString,
          OPEN,
          { timer -> timer.visibility == ExtendedTimer.Visibility.Hidden },
          { timer, _ -> buildJsonObject { put("timer_id", timer.id.toJsonElement()) } },
          { show(it, intentContext) }
        )
      }

      CLOSE -> {
        handleGenericOperation(
          intent,
          intentContext,
          disambiguationString,
          CLOSE,
          { timer -> timer.visibility == ExtendedTimer.Visibility.Visible },
          { timer, _ -> buildJsonObject { put("timer_id", timer.id.toJsonElement()) } },
          { hide(it, intentContext) },
        )
      }
      // Expand and compact offer only Visible timers.
      EXPAND_TIMER -> {
        handleTimerOperation(
          intent,
          intentContext,
          disambiguationString,
          EXPAND_TIMER,
          { timer -> timer.visibility == ExtendedTimer.Visibility.Visible },
          { timer, _ -> buildJsonObject { put("timer_id", timer.id.toJsonElement()) } },
          null,
          null,
          { timer, _ -> expand(timer) }
        )
      }
      COMPACT_TIMER -> {
        handleTimerOperation(
          intent,
          intentContext,
          disambiguationString,
          COMPACT_TIMER,
          { timer -> timer.visibility == ExtendedTimer.Visibility.Visible },
          { timer, _ -> buildJsonObject { put("timer_id", timer.id.toJsonElement()) } },
          null,
          null,
          { timer, _ -> compact(timer) }
        )
      }
      // Every timer except those in the NotAvailable state can be chosen for cancelling.
      CANCEL_TIMER -> {
        handleTimerOperation(
          intent,
          intentContext,
          disambiguationString,
          CANCEL_TIMER,
          { timer -> timer.state != ExtendedTimer.State.NotAvailable },
          { timer, _ -> buildJsonObject { put("timer_id", timer.id.toJsonElement()) } },
          null,
          null,
          { timer, _ -> cancel(timer) }
        )
      }
      // Only Running timers are offered; a lone or named timer skips this filter and reaches
      // pauseTimer's own state check.
      PAUSE_TIMER -> {
        handleTimerOperation(
          intent,
          intentContext,
          disambiguationString,
          PAUSE_TIMER,
          { timer -> timer.state == ExtendedTimer.State.Running },
          { timer, _ -> buildJsonObject { put("timer_id", timer.id.toJsonElement()) } },
          null,
          null,
          { timer, _ -> pauseTimer(timer, intentContext) },
        )
      }
      RESUME_TIMER -> {
        handleTimerOperation(
          intent,
          intentContext,
          disambiguationString,
          RESUME_TIMER,
          { timer -> timer.state == ExtendedTimer.State.Paused },
          { timer, _ -> buildJsonObject { put("timer_id", timer.id.toJsonElement()) } },
          null,
          null,
          { timer, _ -> resume(timer, intentContext) },
        )
      }
      // The validator runs before any timer lookup and demands a duration with a known unit. The
      // builder also copies that duration into each disambiguation entry, so the chosen action
      // carries the amount back to handleAction.
      EXTEND_TIMER -> {
        // Shown when an extend request arrives without a duration in a known unit.
        val missingDuration = resourcesProvider.missingDuration
        handleTimerOperation(
          intent,
          intentContext,
          disambiguationString,
          EXTEND_TIMER,
          { it.state != ExtendedTimer.State.NotAvailable },
          { timer, params -> buildJsonObject {
            put("timer_id", timer.id.toJsonElement())
            // Serializes the whole SetTimerDuration object, or null when it is absent.
            put("timer_duration", params?.timerDuration.toJsonElement())
          }},
          { it.timerDuration?.toDuration() != null },
          missingDuration,
          { timer, params -> extend(timer, params.timerDuration!!.toDuration()!!) },
        )
      }
      else -> super.handleIntent(intent, intentContext)
    }
  }

  // Actions address timers by id, so no lookup or disambiguation happens here. Empty ids are
  // dropped through isInvalidTimerId.
  override suspend fun handleAction(action: Action, actionContext: ActionContext) {
    when (action.action) {
      CANCEL_TIMER -> {
        action.handleAction<TimerAction>(::isInvalidTimerId) {
          timersBusinessLogic.cancel(it.timerId)
        }
      }
      RESUME_TIMER -> {
        action.handleAction<TimerAction>(::isInvalidTimerId) {
          timersBusinessLogic.resume(it.timerId)
        }
      }
      PAUSE_TIMER -> {
        action.handleAction<TimerAction>(::isInvalidTimerId) {
          timersBusinessLogic.pause(it.timerId)
        }
      }
      // No validation applies here; createFromAction uses the action's requestId as the new timer
      // id.
      SET_TIMER -> {
        action.handleAction<SetTimerParams>({ false }) {
          this.createFromAction(it, actionContext.requestId)
        }
      }
      CLOSE -> {
        action.handleAction<TimerAction>(::isInvalidTimerId) {
          timersBusinessLogic.hide(it.timerId)
        }
      }
      OPEN -> {
        action.handleAction<TimerAction>(::isInvalidTimerId) {
          timersBusinessLogic.show(it.timerId)
        }
      }
      RESTART_TIMER -> {
        action.handleAction<TimerAction>(::isInvalidTimerId) {
          timersBusinessLogic.restart(it.timerId)
        }
      }
      COMPACT_TIMER -> {
        action.handleAction<TimerAction>(::isInvalidTimerId) {
          timersBusinessLogic.compact(it.timerId)
        }
      }
      EXPAND_TIMER -> {
        action.handleAction<TimerAction>(::isInvalidTimerId) {
          timersBusinessLogic.expand(it.timerId)
        }
      }
      // An action with a missing duration or an unknown unit ends without effect. For example,
      // unit "d" with amount 2 makes toDuration return null.
      EXTEND_TIMER -> {
        action.handleAction<TimerAction>(::isInvalidTimerId) {
          val duration = it.timerDuration?.toDuration() ?: return@handleAction
          timersBusinessLogic.extend(it.timerId, duration)
        }
      }
      else -> super.handleAction(action, actionContext)
    }
  }

  // Read once from resourcesProvider and reused as the title of every disambiguation view.
  private val disambiguationString by lazy { resourcesProvider.whichTimer }

  // Reified so the params can be decoded to T. Null params, JSON that decodes to null, or params
  // rejected by invalidParams all return silently, without any alert.
  private suspend inline fun <reified T> Action.handleAction(
    invalidParams: (T) -> Boolean,
    operation: suspend (T) -> Unit
  ) {
    val params = params?.let { json.decodeFromJsonElement<T?>(it) }
    if (params == null || invalidParams(params)) return
    operation(params)
  }

  private fun isInvalidTimerId(params: TimerAction) = params.timerId.isEmpty()

  // Any key event stops a playing alert sound; nothing else reacts to keys.
  override suspend fun handleKeyEvent(keyEvent: KeyEvent, keyEventContext: KeyEventContext) {
    if (timersBusinessLogic.isPlayingSound) {
      timersBusinessLogic.stopSound()
    }
  }

  // Steps run in a fixed order: parse, validate, direct lookup, filtered single match,
  // disambiguation. For example, a pause with no name and two Running timers finds no direct match
  // and two filtered matches, so the view is shown. With one Running and one Paused timer, the
  // Running one is paused directly.
  private suspend fun handleTimerOperation(
    intent: Intent,
    intentContext: IntentContext,
    onDisambiguationTitle: String,
    onDisambiguationAction: String,
    onDisambiguationTimerFilter: (ExtendedTimer) -> Boolean,
    onDisambiguationActionBuilder: (ExtendedTimer, SetTimerParams?) -> JsonObject,
    timerParamsValidator: ((SetTimerParams) -> Boolean)? = null,
    timerParamsValidatorErrorMessage: String? = null,
    operation: suspend (ExtendedTimer, SetTimerParams) -> Unit
  ) {
    // Both a failed decode and absent intent params return null and abort. Only the failed decode
    // launches a failure block.
    val params =
      parseParams<SetTimerParams>(intent, intentContext) ?: return
    timerParamsValidator?.let {
      if (!it(params) && timerParamsValidatorErrorMessage != null) {
        alertSystem.intentBlocked(timerParamsValidatorErrorMessage, intentContext)
        return
      }
    }

    // This direct match bypasses onDisambiguationTimerFilter. That is why helpers such as
    // pauseTimer and resume repeat their state checks.
    findTimerOrFirst(params.timerName)?.let{
      operation(it, params)
      return
    }

    // Zero filtered matches also reach disambiguateTimers, with an empty list.
    val timers = timersBusinessLogic.timers.value.filter(onDisambiguationTimerFilter)
    if (timers.size == 1) {
      operation(timers[0], params)
      return
    }
    disambiguateTimers(
      intentContext,
      onDisambiguationTitle,
      timers,
      onDisambiguationAction,
      timerParams = params,
      timerActionParamsBuilder = onDisambiguationActionBuilder
    )
  }

  // timerParams is passed through so the builder can copy request values, such as the extend
  // duration, into each entry's action params.
  private suspend fun disambiguateTimers(
    intentContext: IntentContext,
    title: String,
    timers: List<ExtendedTimer>,
    timerAction: String,
    timerParams: SetTimerParams? = null,
    timerActionParamsBuilder: (ExtendedTimer, SetTimerParams?) -> JsonObject
  ) {
    intentContext.renderBlocked(
      title,
      disambiguateTimersBlock(
        timers,
        timerAction,
        timerActionParamsBuilder,
        timerParams
      )
    )
  }

  // all_timers counts only when it is exactly true; a null value behaves like false.
  @Serializable
  data class GenericTimerParams(
    @SerialName("timer_name")
    val timerName: String? = null,
    @SerialName("all_timers")
    val allTimers: Boolean? = false,
  )

  // Follows the same steps as handleTimerOperation but has no validator, and the all_timers branch
  // ignores the filter completely.
  private suspend fun handleGenericOperation(
    intent: Intent,
    intentContext: IntentContext,
    onDisambiguationTitle: String,
    onDisambiguationAction: String,
    onDisambiguationTimerFilter: (ExtendedTimer) -> Boolean,
    onDisambiguationActionBuilder: (ExtendedTimer, SetTimerParams?) -> JsonObject,
    operation: suspend (ExtendedTimer) -> Unit
  ) {
    val params =
      parseParams<GenericTimerParams>(intent, intentContext) ?: return
    val allTimers = params.allTimers == true
    if (allTimers) {
      // Iterates over a snapshot of the current list. Timers already in the target visibility each
      // trigger their own "already" alert from show or hide.
      timersBusinessLogic.timers.value.forEach {
        operation(it)
      }
      return
    }
    findTimerOrFirst(params.timerName)?.let {
      operation(it)
      return
    }
    val timers = timersBusinessLogic.timers.value.filter(onDisambiguationTimerFilter)
    if (timers.size == 1) {
      operation(timers[0])
      return
    }
    disambiguateTimers(
      intentContext,
      onDisambiguationTitle,
      timers,
      onDisambiguationAction,
      timerActionParamsBuilder = onDisambiguationActionBuilder
    )
  }

  // Guards against showing a timer that is already visible, since the lone-timer, named and
  // all_timers paths all skip the Hidden filter.
  private suspend fun show(extendedTimer: ExtendedTimer, intentContext: IntentContext) {
    if (extendedTimer.visibility == ExtendedTimer.Visibility.Visible) {
      alertSystem.intentBlocked(resourcesProvider.alreadyShown, intentContext)
      return
    }
    timersBusinessLogic.show(extendedTimer.id)
  }

  private suspend fun hide(extendedTimer: ExtendedTimer, intentContext: IntentContext) {
    if (extendedTimer.visibility == ExtendedTimer.Visibility.Hidden) {
      alertSystem.intentBlocked(resourcesProvider.alreadyHide, intentContext)
      return
    }
    timersBusinessLogic.hide(extendedTimer.id)
  }

  private fun restartTimer(timer: ExtendedTimer) {
    timersBusinessLogic.restart(timer.id)
  }

  private fun expand(timer: ExtendedTimer) {
    timersBusinessLogic.expand(timer.id)
  }

  private fun compact(timer: ExtendedTimer) {
    timersBusinessLogic.compact(timer.id)
  }

  // Not suspending, so the alert is launched in scope. Only a Running timer is refused; every
  // other state is passed on to resume.
  private fun resume(timer: ExtendedTimer, intentContext: IntentContext) {
    if (timer.state == ExtendedTimer.State.Running) {
      scope.launch {
        alertSystem.intentBlocked(
          resourcesProvider.alreadyRunning,
          intentContext
        )
      }
      return
    }
    timersBusinessLogic.resume(timer.id)
  }

  private fun cancel(timer: ExtendedTimer) {
    timersBusinessLogic.cancel(timer.id)
  }

  private fun extend(timer: ExtendedTimer, duration: Duration) {
    timersBusinessLogic.extend(id = timer.id, duration)
  }

  // Checks run in this order: duplicate name, timer count, then duration. A duplicate name is
  // reported with the alreadyRunning text.
  private suspend fun create(intent: Intent, intentContext: IntentContext) {
    val params =
      this.parseParams<SetTimerParams>(intent, intentContext) ?: return
    if (params.timerName != null && timersBusinessLogic.findByName(params.timerName) != null) {
      alertSystem.intentBlocked(resourcesProvider.alreadyRunning, intentContext)
      return
    }
    // A new timer is refused once 10 timers exist, since the check is size > 9.
    if (timersBusinessLogic.timers.value.size > 9) {
      alertSystem.intentBlocked(resourcesProvider.errorMultipleTimers, intentContext)
      return
    }
    // The chain yields null when the duration is missing, has an unknown unit, or exceeds one day.
    // For example, 90 min creates a timer, while 48 h falls through to errorTooLong. The intent's
    // requestId becomes the timer id.
    params.timerDuration?.toDuration()?.takeIf { it <= MAX_TIMER_DURATION }?.let {
      val style = toStyle(params.timerName)
      timersBusinessLogic.create(
        id = intentContext.requestId,
        tag = getTagFromName(style, params.timerName),
        style = style,
        duration = it
      )
      return
    }
    // Missing, unknown or too long duration
    alertSystem.intentBlocked(resourcesProvider.errorTooLong, intentContext)
  }

  // Unlike create, this path has no name or count checks. A missing or over-limit duration is
  // ignored without any alert.
  private fun createFromAction(params: SetTimerParams, requestId: String) {

    params.timerDuration?.toDuration()?.let {
      if (it > MAX_TIMER_DURATION) return
      val style = toStyle(params.timerName)
      timersBusinessLogic.create(
        id = requestId,
        tag = getTagFromName(style, params.timerName),
        style = style,
        duration = it
      )
    }
  }

  // Matching is case-insensitive, so "Focus" gives Focus. A null or unmatched name gives Default.
  private fun toStyle(name: String?) = when (name?.lowercase()) {
    "focus" -> ExtendedTimer.Style.Focus
    "snack" -> ExtendedTimer.Style.Snack
    "bathroom" -> ExtendedTimer.Style.Bathroom
    else -> ExtendedTimer.Style.Default
  }

  // Default timers keep the user's name, which may be null, as their tag. Styled timers take the
  // resource string for that style instead.
  private fun getTagFromName(style: ExtendedTimer.Style, name: String?) = when (style) {
    ExtendedTimer.Style.Bathroom -> resourcesProvider.bathroom
    ExtendedTimer.Style.Default -> name
    ExtendedTimer.Style.Focus -> resourcesProvider.focus
    ExtendedTimer.Style.Snack -> resourcesProvider.snack
  }

  private fun pauseTimer(timer: ExtendedTimer, intentContext: IntentContext) {
    if (timer.state == ExtendedTimer.State.Paused) {
      scope.launch {
        alertSystem.intentBlocked(
          resourcesProvider.alreadyPaused,
          intentContext
        )
      }
      return
    }
    timersBusinessLogic.pause(timer.id)
  }

  // A decode exception is logged, the block returned by parseParamsFailure is launched in scope,
  // and the function returns null.
  private inline fun <reified T> parseParams(
    intent: Intent,
    intentContext: IntentContext
  ) = try {
    intent.params?.let { json.decodeFromJsonElement<T>(it) }
  } catch (e: Exception) {
    log.error("Error parsing params", e)
    scope.launch(block = parseParamsFailure(intentContext))
    null
  }

  // Exactly one timer is returned regardless of the name given; for example, timers [a] with name
  // "b" yields a. Otherwise the name is looked up, and null results when there is no name or no
  // match.
  private fun findTimerOrFirst(timerName: String?) =
    timersBusinessLogic.timers.value.let {
      it.singleOrNull() ?: timerName?.let(timersBusinessLogic::findByName)
    }

  @Serializable
  data class SetTimerDuration(
    val unit: String,
    val amount: Int,
  ) {
    /**
     * Unit strings must match exactly; for example, unit "h" with amount 2 gives 2 hours.
     */
    fun toDuration(): Duration? = when (unit) {
      "min" -> amount.minutes
      "h" -> amount.hours
      "s" -> amount.seconds
      else -> {
        null
      }
    }
  }

  // Shared by the set, extend and other single-timer intents; both fields are optional.
  @Serializable
  data class SetTimerParams(
    @SerialName("timer_name")
    val timerName: String? = null,
    @SerialName("timer_duration")
    val timerDuration: SetTimerDuration? = null,
  )

  // timer_id has no default, so a payload without it fails to decode. timerDuration is read only
  // by the extend action.
  @Serializable
  data class TimerAction(
    @SerialName("timer_id")
    val timerId: String,
    @SerialName("timer_duration")
    val timerDuration: SetTimerDuration? = null,
  )
}
