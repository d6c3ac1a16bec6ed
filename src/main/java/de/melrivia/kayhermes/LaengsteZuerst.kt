/*
 * Sorts strings by length, longest first; equal lengths compare equal.
 */
package de.melrivia.kayhermes

import java.util.Comparator

class LaengsteZuerst : Comparator<String> {
    override fun compare(a: String, b: String) = b.length.compareTo(a.length)
}
