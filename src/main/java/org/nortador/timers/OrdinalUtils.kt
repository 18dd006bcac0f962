/*
 * Formats integers as localized ordinal strings with ICU's RuleBasedNumberFormat. One shared
 * instance, set by initialize, keeps the locale flow and a cached formatter. initialize must run
 * before ordinal or replaceLocale: the instance is lateinit, so reading it while unset throws.
 * Each ordinal call checks the cached formatter's locale against the flow, then cleans up
 * Spanish-style results.
 */
package org.nortador.timers

import com.ibm.icu.text.RuleBasedNumberFormat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.jetbrains.annotations.VisibleForTesting

class OrdinalUtils(val locale: StateFlow<String>) {
    companion object {
        fun initialize(locale: StateFlow<String>): OrdinalUtils {
            instance = OrdinalUtils(locale)
            return instance
        }

        private lateinit var instance: OrdinalUtils
        fun replaceLocale(locale: String) {
            instance.replaceOrdinalFormatter(locale)
        }

        fun Int.ordinal(): String {
            // The formatter is rebuilt lazily. For example, if the flow moved from "en" to "es"
            // since the last build, an "es" formatter replaces the old one before this number is
            // formatted.
            if (instance.currentRuleBasedFormatLocale.value != instance.locale.value) {
                instance.replaceOrdinalFormatter(instance.locale.value)
            }
            val result = instance.ruleBasedNumberFormat.value.format(this)
            return result.fixSpanishFormatting()
        }

        // Turns ordinals such as "1º" or "1º." into "1.º"
        @VisibleForTesting
        internal fun String.fixSpanishFormatting(): String {
            return if (this.contains(ordinalIncorrectFormatRegex)) {
                this.replace(ordinalIncorrectFormatRegex, "$1.$2")
            } else {
                this
            }
        }

        /**
         * Anchored to the whole string: digits, then º or ª, then an optional dot. So "3ª" and
         * "3ª." both become "3.ª", while "3.ª" is left alone.
         */
        private val ordinalIncorrectFormatRegex = Regex("^(\\d+)([ºª])\\.?$")
    }

    private val currentRuleBasedFormatLocale = MutableStateFlow(this.locale.value)
    private val ruleBasedNumberFormat = MutableStateFlow(RuleBasedNumberFormat(
            Locale.forLanguageTag(locale.value), RuleBasedNumberFormat.ORDINAL))

    private fun replaceOrdinalFormatter(language: String) {
        currentRuleBasedFormatLocale.update { language }
        this.ruleBasedNumberFormat.update {
            RuleBasedNumberFormat(
                Locale.forLanguageTag(language),
                RuleBasedNumberFormat.ORDINAL
            )
        }
    }
}
