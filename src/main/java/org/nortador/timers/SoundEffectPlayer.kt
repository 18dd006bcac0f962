/*
 * Plays and stops the timer sound and reports whether it is still playing.
 */
package org.nortador.timers

interface SoundEffectPlayer {
    val isPlaying: Boolean

    fun playTimer()

    fun stop()
}
