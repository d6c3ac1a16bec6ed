package de.melrivia.kayhermes

import kotlin.math.min

/**
 * Layout-Zahlen und -Regeln fuer Hoch- und Querformat, rein in Kotlin und damit
 * per Unit-Test (JVM) pruefbar.
 */
object Querformat {

    /** Ab dieser Breite wird zweispaltig gezeichnet, darunter einspaltig. */
    const val RASTER_AB_DP: Int = 600

    /** Anteil der Uhr-Zone an der Breite im Querformat. */
    const val SPALTE_UHR = 0.42f

    const val ZEILEN_KACHEL_HOEHE: Int = -1

    const val MIKRO_HOEHE_DP: Int = 46

    /** Spalten der Kachel-Zone. */
    fun spalten(breiteDp: Int): Int = if (breiteDp >= RASTER_AB_DP) 2 else 1

    /** Hoechste positive Zeilenhoehe, damit alle Zeilen gleich hoch werden; 0 ohne positive Werte. */
    fun einheitlicheZeilenHoehe(hoehen: List<Int>): Int = hoehen.filter { it > 0 }.maxOrNull() ?: 0

    /** Harte Deckelung der Zeilenhoehe. */
    fun zeilenMaxHoeheDp(): Float = 480f

    /** Wetter-Widget erscheint im Querformat NICHT. */
    fun heroWetterSichtbar(quer: Boolean): Boolean = !quer

    // --- Uhr-Design ---------------------------------------------------------------
    /** Anteil der Displayhoehe, den der Zeit-Glyph im Querformat nie
     *  uebersteigen darf. */
    const val UHR_ANTEIL = 0.16f

    /** Zeit-Glyph-Groesse in Pixeln fuer [breiteUhrzonePx] und [displayHoehePx]. */
    fun uhrGroessePx(breiteUhrzonePx: Float, displayHoehePx: Float, quer: Boolean): Float {
        // A zero or negative zone width gives size 0.
        if (breiteUhrzonePx <= 0f) return 0f
        // Example: a 520 px clock zone gives 200 px.
        val quelle = breiteUhrzonePx / 2.6f
        // In landscape, a display 1000 px tall caps this at 160 px.
        return if (!quer) quelle else min(quelle, displayHoehePx * UHR_ANTEIL)
    }

    const val HAUPT_SP = 26f
    const val DETAIL_SP = 13f
    const val DATUM_GROESSE_SP = 15f
    const val TITEL_SP = 11f
    const val TITEL_SPACING = 0.08f

    const val HERO_MAIN_SP = 46f

    /** Kachel-Tiefe in dp, zweispaltig tiefer als einspaltig. */
    fun kachelTiefeDp(spalten: Int): Float = if (spalten >= 2) 6f else 3f

    /** Innenraum der Kacheln in dp. */
    fun kachelInnenDp(spalten: Int): Float = if (spalten >= 2) 18f else 14f

    /**
     * Both weights sum to 1, so the two columns fill the width.
     */
    fun spaltenGewichtKacheln(): Float = 1f - SPALTE_UHR   // 0.58
    fun spaltenGewichtUhr(): Float = SPALTE_UHR           // 0.42
}
