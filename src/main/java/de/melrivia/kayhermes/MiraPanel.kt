package de.melrivia.kayhermes

/**
 * Immutable value of four strings with data-class equality and copy.
 */
data class MiraPanel(val id: String, val lines: String, val big: String, val status: String)
