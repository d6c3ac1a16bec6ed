/*
 * Orders full hue groups by a supplied base comparator, falling back to a German-locale lowercase
 * name comparison only when the base reports a tie.
 */
package de.melrivia.kayhermes

import java.util.Locale
import kotlin.comparisons.compareValues

/**
 * Zuerst nach der Basis-Reihenfolge; bei Gleichstand alphabetisch nach dem Namen.
 */
class HueGruppenNachName(
    private val basis: Comparator<SheetLogik.HueGruppeVoll>
) : Comparator<SheetLogik.HueGruppeVoll> {
    override fun compare(a: SheetLogik.HueGruppeVoll, b: SheetLogik.HueGruppeVoll): Int {
        val vor = basis.compare(a, b)
        // Names that differ only in case, such as "Bad" and "bad", still compare equal here.
        return if (vor != 0) vor
        else compareValues(a.name.lowercase(Locale.GERMAN),
            b.name.lowercase(Locale.GERMAN))
    }
}
