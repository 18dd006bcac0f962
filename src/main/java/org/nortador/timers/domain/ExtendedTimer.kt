/*
 * Models a timer as a serializable record: id, tag, style, visibility, state and the expanded flag
 * are encoded, while the three transient timing fields are skipped and come back as zero or empty
 * after decoding.
 */
package org.nortador.timers.domain

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

@Serializable
data class ExtendedTimer(
  val id: String,
  val tag: String,
  val style: Style,
  val visibility: Visibility,
  val state: State,
  val expanded: Boolean = true,

  @Transient val initialDuration: Duration = 0.seconds,
  @Transient val remaining: String = "",
  @Transient val remainingDuration: Duration = 0.seconds
) {
  /**
   * Each sealed choice here is encoded by kotlinx.serialization as a type-tagged variant, and the
   * data objects compare equal by identity.
   */
  @Serializable
  sealed interface Style {
    @Serializable
    data object Default : Style
    @Serializable
    data object Bathroom : Style
    @Serializable
    data object Focus : Style
    @Serializable
    data object Snack : Style
  }

  @Serializable
  sealed interface Visibility {
    @Serializable
    data object Visible : Visibility
    @Serializable
    data object Hidden : Visibility
  }

  @Serializable
  sealed interface State {
    @Serializable
    data object Running : State
    @Serializable
    data object Paused : State
    @Serializable
    data object Finished : State
    @Serializable
    data object NotAvailable : State
    @Serializable
    data object Cancel : State
  }
}
