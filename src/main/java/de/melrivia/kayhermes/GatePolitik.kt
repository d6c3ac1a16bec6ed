/*
 * Priority rules for whether a new item replaces the active one: only a strictly higher priority
 * wins, so PRIO_SATZ and PRIO_ANTWORT, both 3, never displace each other.
 */
package de.melrivia.kayhermes

object GatePolitik {

    const val PRIO_FLOSKEL = 1
    const val PRIO_SATZ = 3
    const val PRIO_ANTWORT = 3

    enum class Entscheidung { ERSETZEN, VERWERFEN }

    fun entscheide(neuePrio: Int, aktivLaeuft: Boolean, aktivPrio: Int): Entscheidung =
        if (!aktivLaeuft) Entscheidung.ERSETZEN
        else if (neuePrio > aktivPrio) Entscheidung.ERSETZEN
        else Entscheidung.VERWERFEN

    /**
     * True only while no fallback has happened yet.
     */
    fun fallbackEinmal(fallbackSchon: Boolean): Boolean = !fallbackSchon

    fun floskelWirdUeberblendet(neuePrio: Int, floskelLaeuft: Boolean): Boolean =
        floskelLaeuft && neuePrio > PRIO_FLOSKEL
}
