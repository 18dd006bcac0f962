// Stand-in for the maker's logger, which cannot be had: hands on to java.util.logging, with
// debug at FINE so that it stays quiet by default.
package org.nortador.logfront.base

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
    companion object {
        fun getInstance(tag: String) = Logger(java.util.logging.Logger.getLogger(tag))
    }

    fun debug(message: String) = logger.log(Level.FINE, message)

    fun error(message: String, throwable: Throwable) = logger.log(Level.SEVERE, message, throwable)
}
