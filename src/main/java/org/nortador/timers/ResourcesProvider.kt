package org.nortador.timers

interface ResourcesProvider {
    fun getErrorTooLong(): String

    fun getErrorMultipleTimers(): String

    fun getErrorCannotDoThat(): String

    fun getAlreadyPaused(): String

    fun getFocus(): String

    fun getSnack(): String

    fun getBathroom(): String

    fun getAlreadyRunning(): String

    fun getAlreadyHide(): String

    fun getAlreadyShown(): String

    /**
     * Only this getter may return null.
     */
    fun getMissingDuration(): String?

    fun getWhichTimer(): String
}
