package de.melrivia.kayhermes

import java.util.Comparator

/**
 * Sorts Hue targets by integer id, smallest first, with non-numeric ids placed last.
 */
class HueLampenSortierer : Comparator<GeraeteLogik.HueZiel> {
    override fun compare(a: GeraeteLogik.HueZiel, b: GeraeteLogik.HueZiel) =
        (a.id.toIntOrNull() ?: Int.MAX_VALUE).compareTo(b.id.toIntOrNull() ?: Int.MAX_VALUE)
}
