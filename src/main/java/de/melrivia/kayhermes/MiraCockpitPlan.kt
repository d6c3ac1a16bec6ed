/*
 * Derives the card contents without touching any Android view. plan always returns seven entries
 * in a fixed order: wetter, termine, licht, musik, tado, mail, server. Each panel is looked up by
 * its id, and when ids repeat, associateBy keeps the last panel. Weather and appointments come
 * from KachelLogik. The other cards take big, lines and status from their panel and fall back to
 * fixed texts.
 */
package de.melrivia.kayhermes

/** Kartenlogik ohne Android-View. */
object MiraCockpitPlan {
    /**
     * Fallback text for licht, tado and mail when their panel or field is missing.
     */
    private const val FEHLEND = "keine Daten"

    data class Ansatz(
        val id: String,
        val symbol: String,
        val titel: String,
        val gross: String,
        val zeilen: List<String>,
        val status: String,
    )

    /**
     * A non-null lokalLicht takes the place of any "licht" panel.
     */
    fun plan(panels: List<MiraPanel>, lokalLicht: MiraPanel? = null): List<Ansatz> {
        val m = panels.associateBy { it.id }
        val out = mutableListOf<Ansatz>()

        /**
         * Zeilen holds zero to two entries: an empty state is left out, and the detail appears
         * only when hatDaten is true.
         */
        KachelLogik.wetterKachel(m["wetter"]?.lines.orEmpty(), m["wetter"]?.big.orEmpty()).let { w ->
            out.add(
                Ansatz(
                    "wetter", "🌤️", "WETTER",
                    w.temp, listOfNotNull(w.zustand.takeIf { it.isNotEmpty() }, w.detail.takeIf { it.isNotEmpty() && w.hatDaten }),
                    if (w.hatDaten) "gruen" else "rot",
                ),
            )
        }
        KachelLogik.termineKachel(m["termine"]?.lines.orEmpty()).let { t ->
            out.add(
                Ansatz(
                    "termine", "📅", "NÄCHSTER TERMIN",
                    t.main, listOf(t.detail.ifBlank { "—" }),
                    if (t.hatTermin) "gruen" else "rot",
                ),
            )
        }
        /**
         * Blank big or lines also fall back to FEHLEND here, and a blank status falls back to
         * "rot".
         */
        val licht = lokalLicht ?: m["licht"]
        out.add(
            Ansatz(
                "licht", "💡", "LICHT",
                licht?.big?.takeIf { it.isNotBlank() } ?: FEHLEND,
                listOf((licht?.lines ?: "").replace("\n", " · ").takeIf { it.isNotBlank() } ?: FEHLEND),
                licht?.status?.takeIf { it.isNotBlank() } ?: "rot",
            ),
        )
        /**
         * Without a musik panel the card reads "bereit" with status "gruen", not red.
         */
        val mu = m["musik"]
        out.add(
            Ansatz(
                "musik", "🎵", "MUSIK",
                mu?.big?.takeIf { it.isNotBlank() } ?: "bereit",
                listOf((mu?.lines ?: "").replace("\n", " · ").takeIf { it.isNotBlank() } ?: "sag einfach: spiel …"),
                mu?.status?.takeIf { it.isNotBlank() } ?: "gruen",
            ),
        )
        /**
         * A "tado" panel takes precedence over a "heizung" panel.
         */
        val tado = m["tado"] ?: m["heizung"]
        out.add(
            Ansatz(
                "tado", "🌡️", "HEIZUNG",
                tado?.big?.takeIf { it.isNotBlank() } ?: FEHLEND,
                listOf((tado?.lines ?: FEHLEND).replace("\n", " · ")),
                tado?.status?.takeIf { it.isNotBlank() } ?: "rot",
            ),
        )
        val mail = m["mail"]
        out.add(
            Ansatz(
                "mail", "✉️", "MAIL",
                mail?.big?.takeIf { it.isNotBlank() } ?: FEHLEND,
                listOf((mail?.lines ?: FEHLEND).replace("\n", " · ")),
                mail?.status?.takeIf { it.isNotBlank() } ?: "rot",
            ),
        )
        /**
         * As with music, a missing server panel yields "verbunden" and "gruen".
         */
        val srv = m["server"]
        out.add(
            Ansatz(
                "server", "🛰️", "SERVER",
                srv?.big?.takeIf { it.isNotBlank() } ?: "verbunden",
                listOf(srv?.lines?.replace("\n", " · ") ?: "mira-core: alle Werkzeuge bereit"),
                srv?.status?.takeIf { it.isNotBlank() } ?: "gruen",
            ),
        )
        return out
    }
}
