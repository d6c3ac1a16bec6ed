/*
 * Sends a device tool's text result to the live conversation under its call id and logs a
 * 60-character excerpt. The sent flag comes from the creator, so other holders can share it.
 */
package de.melrivia.kayhermes

import java.util.concurrent.atomic.AtomicBoolean

internal class GeraetErgebnisAntwort(
    private val gesendet: AtomicBoolean,
    private val gespraech: LiveGespraech,
    private val id: String,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // AtomicBoolean: das Ergebnis wird höchstens einmal an das Gespräch gesendet.
        if (gesendet.compareAndSet(false, true)) {
            gespraech.werkzeugErgebnis(id, text)
            StationService.erkLogZeile("live: geraet-Ergebnis: ${text.take(60)}")
        }
    }
}
