package de.melrivia.kayhermes

/**
 * Entscheidet, ob das Lauschen zum Akkusparen pausiert oder fortgesetzt
 * werden soll.
 */
object AkkuLauschen {
    data class Lage(
        val regelAn: Boolean,
        val dunkel: Boolean,
        val laedt: Boolean,
        val gespraech: Boolean,
        val wiedergabe: Boolean,
        val befehlFenster: Boolean,
        val googleAktiv: Boolean,
        val pausiert: Boolean,
        val stromWacheAn: Boolean = true
    )

    /**
     * Grundsaetzlich sparen, wenn nicht geladen wird und entweder die Regel
     * bei Dunkelheit greift oder die Stromwache an ist.
     */
    fun grundLage(l: Lage): Boolean =
        (l.regelAn && l.dunkel && !l.laedt) || (l.stromWacheAn && !l.laedt)

    /**
     * A pause needs the base condition, and it needs nothing active: no conversation, playback,
     * command window or Google session.
     */
    fun pauseNoetig(l: Lage): Boolean =
        grundLage(l) &&
            !l.gespraech && !l.wiedergabe && !l.befehlFenster &&
            !l.googleAktiv

    enum class Aktion { PAUSE, WEITER, NICHTS }

    /**
     * With the base condition gone, a paused state resumes. When activity blocks the pause,
     * nothing changes, so an existing pause stays in place.
     */
    fun entscheidung(l: Lage): Aktion = when {
        !grundLage(l) -> if (l.pausiert) Aktion.WEITER else Aktion.NICHTS
        pauseNoetig(l) -> if (l.pausiert) Aktion.NICHTS else Aktion.PAUSE
        else -> Aktion.NICHTS
    }
}
