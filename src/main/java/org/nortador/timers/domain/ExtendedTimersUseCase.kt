/*
 * Receives user actions aimed at a single timer, each identified by its string id.
 */
package org.nortador.timers.domain

interface ExtendedTimersUseCase {
    fun onPlayPauseClick(id: String)
    fun onHideClick(id: String)
    fun onCompactClick(id: String)
    fun onExpandClick(id: String)
    fun onCancelClick(id: String)
}
