/*
 * Provides one shared German locale value that other code in the package can reference.
 */
package de.melrivia.kayhermes

import java.util.Locale

object Locales {
    val de: Locale = Locale.GERMAN
}
