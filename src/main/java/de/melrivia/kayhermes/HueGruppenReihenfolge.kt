package de.melrivia.kayhermes

import kotlin.comparisons.compareValues

/**
 * Sortiert nach der Position in der vorgegebenen Reihenfolge; nicht
 * enthaltene Namen → ans Ende.
 */
class HueGruppenReihenfolge(
    private val reihenfolge: List<String>
) : Comparator<SheetLogik.HueGruppeVoll> {
    /**
     * Unlisted names get index 999, so they all tie and sort after listed ones; entries from
     * position 999 on would tie with them.
     */
    override fun compare(a: SheetLogik.HueGruppeVoll, b: SheetLogik.HueGruppeVoll): Int {
        val ia = reihenfolge.indexOfFirst { SheetLogik.namenGleich(it, a.name) }
            .let { if (it < 0) 999 else it }
        val ib = reihenfolge.indexOfFirst { SheetLogik.namenGleich(it, b.name) }
            .let { if (it < 0) 999 else it }
        return compareValues(ia, ib)
    }
}
