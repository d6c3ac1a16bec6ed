/*
 * Works out a phase of the day from an hour, gives a greeting per phase, and keeps a fixed dark
 * and a fixed light palette for each of the four phases. mischen blends two ARGB colours channel
 * by channel, and gemischt applies it to all nine palette fields, so two palettes can be
 * cross-faded with one fraction. nachtDimmung uses its own hour bounds (22 to before 7). So
 * dimming starts together with NACHT at 22, but it lasts into the first MORGEN hours 5 and 6. The
 * object holds no state.
 */
package de.melrivia.kayhermes

/**
 * Smart-Screen-Palette für den Ambient-Schirm: vier Tagesphasen, dunkel und hell, sowie das
 * Überblenden zwischen zwei Stufen. [phase] bekommt die Stunde als Parameter.
 */
object AmbientTheme {
    /** Helligkeit während der Nachtdimmung. */
    const val DIMM_HELLIGKEIT = 0.25f

    /**
     * The three ranges cover only 5..21, so every other Int falls to NACHT, including negative
     * hours and values above 23 (for example 3 or 25).
     */
    fun phase(stunde: Int): AmbientPhase = when (stunde) {
        in 5..9 -> AmbientPhase.MORGEN
        in 10..16 -> AmbientPhase.TAG
        in 17..21 -> AmbientPhase.ABEND
        else -> AmbientPhase.NACHT
    }

    /**
     * The when is exhaustive over the enum, so adding a phase forces a new branch here, as it does
     * in dunkel and hell.
     */
    fun begruessung(p: AmbientPhase): String = when (p) {
        AmbientPhase.MORGEN -> "Guten Morgen, Mira"
        AmbientPhase.TAG -> "Schönen Tag, Mira"
        AmbientPhase.ABEND -> "Guten Abend, Mira"
        AmbientPhase.NACHT -> "Gute Nacht, Mira"
    }

    /**
     * Literals above 0x7FFFFFFF are Long in Kotlin and need toInt(); the card fields fit in Int
     * without it. They are white with a small alpha, and in NACHT that alpha is lower still.
     */
    fun dunkel(p: AmbientPhase): AmbientPalette = when (p) {
        AmbientPhase.MORGEN -> AmbientPalette(
            himmelOben = 0xFF2B1B10.toInt(), himmelUnten = 0xFF4E3219.toInt(),
            text = 0xFFFFF2E2.toInt(), dim = 0xFFC7A986.toInt(), accent = 0xFFF0B661.toInt(),
            karteOben = 0x2EFFFFFF, karteUnten = 0x14FFFFFF, karteKante = 0x42FFFFFF,
            chip = 0xFFF0B661.toInt(),
        )
        AmbientPhase.TAG -> AmbientPalette(
            himmelOben = 0xFF0A1530.toInt(), himmelUnten = 0xFF16294E.toInt(),
            text = 0xFFEAF1FC.toInt(), dim = 0xFF8CA2C4.toInt(), accent = 0xFF6FB0FF.toInt(),
            karteOben = 0x2EFFFFFF, karteUnten = 0x14FFFFFF, karteKante = 0x42FFFFFF,
            chip = 0xFF6FB0FF.toInt(),
        )
        AmbientPhase.ABEND -> AmbientPalette(
            himmelOben = 0xFF180F2E.toInt(), himmelUnten = 0xFF34205C.toInt(),
            text = 0xFFF2ECFF.toInt(), dim = 0xFFA996CE.toInt(), accent = 0xFFB48CFF.toInt(),
            karteOben = 0x2EFFFFFF, karteUnten = 0x14FFFFFF, karteKante = 0x42FFFFFF,
            chip = 0xFFB48CFF.toInt(),
        )
        AmbientPhase.NACHT -> AmbientPalette(
            himmelOben = 0xFF05080F.toInt(), himmelUnten = 0xFF0D1626.toInt(),
            text = 0xFFCBD6E6.toInt(), dim = 0xFF7C8AA3.toInt(), accent = 0xFF86A8D6.toInt(),
            karteOben = 0x24FFFFFF, karteUnten = 0x0FFFFFFF, karteKante = 0x30FFFFFF,
            chip = 0xFF86A8D6.toInt(),
        )
    }

    /**
     * In the light set the card fields are nearly opaque white, and karteKante is fully opaque. In
     * both sets chip always equals accent.
     */
    fun hell(p: AmbientPhase): AmbientPalette = when (p) {
        AmbientPhase.MORGEN -> AmbientPalette(
            himmelOben = 0xFFFFF2E2.toInt(), himmelUnten = 0xFFFFDDBE.toInt(),
            text = 0xFF3A2712.toInt(), dim = 0xFF8A6E4C.toInt(), accent = 0xFFA8681A.toInt(),
            karteOben = 0xE6FFFFFF.toInt(), karteUnten = 0xB8FFFFFF.toInt(), karteKante = 0xFFE2CDAF.toInt(),
            chip = 0xFFA8681A.toInt(),
        )
        AmbientPhase.TAG -> AmbientPalette(
            himmelOben = 0xFFF2F6FC.toInt(), himmelUnten = 0xFFDDE7F6.toInt(),
            text = 0xFF14233C.toInt(), dim = 0xFF5C6E8C.toInt(), accent = 0xFF1D6FD6.toInt(),
            karteOben = 0xE6FFFFFF.toInt(), karteUnten = 0xB8FFFFFF.toInt(), karteKante = 0xFFCBD9EC.toInt(),
            chip = 0xFF1D6FD6.toInt(),
        )
        AmbientPhase.ABEND -> AmbientPalette(
            himmelOben = 0xFFF4EFFB.toInt(), himmelUnten = 0xFFE3D9F3.toInt(),
            text = 0xFF281C42.toInt(), dim = 0xFF6E5F8C.toInt(), accent = 0xFF6B46C1.toInt(),
            karteOben = 0xE6FFFFFF.toInt(), karteUnten = 0xB8FFFFFF.toInt(), karteKante = 0xFFD8CCEC.toInt(),
            chip = 0xFF6B46C1.toInt(),
        )
        AmbientPhase.NACHT -> AmbientPalette(
            himmelOben = 0xFFEDEFF4.toInt(), himmelUnten = 0xFFD8DEE9.toInt(),
            text = 0xFF273042.toInt(), dim = 0xFF67718A.toInt(), accent = 0xFF476C9E.toInt(),
            karteOben = 0xE6FFFFFF.toInt(), karteUnten = 0xB8FFFFFF.toInt(), karteKante = 0xFFC6CFDD.toInt(),
            chip = 0xFF476C9E.toInt(),
        )
    }

    /** Lineare RGB-Mischung zweier ARGB-Farben; [t] ist auf 0f..1f begrenzt. */
    fun mischen(a: Int, b: Int, t: Float): Int {
        // Clamping means out-of-range fractions return an endpoint colour; for example t = 1.7
        // behaves like 1 and yields b exactly.
        val f = t.coerceIn(0f, 1f)
        fun kanal(shift: Int): Int {
            // The mask also removes the sign bits that shr copies in when shifting an opaque
            // (negative) colour by 24.
            val ka = (a shr shift) and 0xFF
            val kb = (b shr shift) and 0xFF
            // Adding 0.5 before toInt rounds to nearest, since the value is never negative.
            // Example: ka = 32, kb = 160, f = 0.25 gives 32 + 32 + 0.5 = 64.5, which becomes 64.
            return (ka + (kb - ka) * f + 0.5f).toInt().coerceIn(0, 255)
        }
        // Alpha is blended too, so mixing a translucent card colour with an opaque one gives an
        // in-between alpha. An alpha above 127 sets the sign bit, as in the inputs.
        return (kanal(24) shl 24) or (kanal(16) shl 16) or (kanal(8) shl 8) or kanal(0)
    }

    /** Mischt alle neun Palettenfarben paarweise mit derselben [t] (0f..1f). */
    fun gemischt(a: AmbientPalette, b: AmbientPalette, t: Float): AmbientPalette =
        AmbientPalette(
            himmelOben = mischen(a.himmelOben, b.himmelOben, t),
            himmelUnten = mischen(a.himmelUnten, b.himmelUnten, t),
            text = mischen(a.text, b.text, t),
            dim = mischen(a.dim, b.dim, t),
            accent = mischen(a.accent, b.accent, t),
            karteOben = mischen(a.karteOben, b.karteOben, t),
            karteUnten = mischen(a.karteUnten, b.karteUnten, t),
            karteKante = mischen(a.karteKante, b.karteKante, t),
            chip = mischen(a.chip, b.chip, t),
        )

    /** Nachtdimmung gilt ab 22 Uhr bis vor 07 Uhr. */
    fun nachtDimmung(stunde: Int): Boolean = stunde >= 22 || stunde < 7
}
