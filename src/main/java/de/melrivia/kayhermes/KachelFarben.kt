/*
 * Maps tile ids to ARGB accent colors, with one shade for the dark design and one for the light
 * design. The rot flag overrides the id, and stufe picks a color from a percentage.
 */
package de.melrivia.kayhermes

/** Kachel-Akzentfarben je Kachel-ID.
 *  dunkel=true: Töne für das dunkle Design; sonst Töne für das helle Design. */
object KachelFarben {
    /**
     * Unknown ids, including the empty string, fall through to the last pair, which is also the
     * one stufe reaches via "musik".
     */
    fun akzent(id: String, rot: Boolean = false, dunkel: Boolean = true): Int = if (rot)
        (if (dunkel) 0xFFFF6B6B.toInt() else 0xFFC0392B.toInt())
    else if (id == "neutral") (if (dunkel) 0xFF8A94A8.toInt() else 0xFF6E6A5E.toInt())
    else if (id == "wetter") (if (dunkel) 0xFF4DA3FF.toInt() else 0xFF1D6FD6.toInt())
    else if (id == "licht") (if (dunkel) 0xFFFFC55C.toInt() else 0xFFA66A00.toInt())
    else if (id == "termine") (if (dunkel) 0xFFB08CFF.toInt() else 0xFF6B46C1.toInt())
    else if (id == "mail") (if (dunkel) 0xFFFF9D5C.toInt() else 0xFFB35C00.toInt())
    else if (id == "tado") (if (dunkel) 0xFFFF7A45.toInt() else 0xFFC24A00.toInt())
    else (if (dunkel) 0xFF5BD98A.toInt() else 0xFF1E8E4E.toInt())

    /**
     * Examples: 95 gives the rot color, 85 the licht color, and 79 or lower the default pair.
     */
    fun stufe(prozent: Int, dunkel: Boolean = true): Int = when {
        prozent >= 90 -> akzent("", rot = true, dunkel = dunkel)
        prozent >= 80 -> akzent("licht", dunkel = dunkel)
        else -> akzent("musik", dunkel = dunkel)
    }
}
