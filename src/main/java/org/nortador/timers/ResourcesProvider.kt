/*
 * Supplies the text strings the timer code shows, such as error messages and already-in-that-state
 * replies; only missingDuration may be null.
 */
package org.nortador.timers

interface ResourcesProvider {
    val errorTooLong: String

    val errorMultipleTimers: String

    val errorCannotDoThat: String

    val alreadyPaused: String

    val focus: String

    val snack: String

    val bathroom: String

    val alreadyRunning: String

    val alreadyHide: String

    val alreadyShown: String

    val missingDuration: String?

    val whichTimer: String
}
