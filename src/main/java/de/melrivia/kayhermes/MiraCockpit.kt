/*
 * Builds a grid of seven tappable cards and fills them with text from MiraCockpitPlan. The cards
 * sit two per row, and the last row holds only the server card. karte records each card's value
 * and detail TextView in maps keyed by card id. setzen writes into those maps, and kurztextFuer
 * reads back from them. A tap reports the card id through klick. Errors from planning, from
 * setting text or from the click callback are logged and swallowed, so one failure leaves the
 * other cards working.
 */
package de.melrivia.kayhermes

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/** Cockpit aus Karten für Wetter, Termine, Licht, Musik, Heizung, Mail und Server. */
class MiraCockpit(context: Context) : LinearLayout(context) {

    /**
     * Receives the id of the tapped card. While it is null, taps do nothing, and anything it
     * throws is only logged.
     */
    var klick: ((String) -> Unit)? = null
    /**
     * Value view per card id, filled by karte. setzen skips any plan id that has no entry here or
     * in details.
     */
    private val werte = mutableMapOf<String, TextView>()
    private val details = mutableMapOf<String, TextView>()

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // zwei Karten je Zeile; die letzte Zeile hat nur die Server-Karte
        zeile(listOf("wetter", "termine"))
        zeile(listOf("licht", "musik"))
        zeile(listOf("tado", "mail"))
        zeile(listOf("server"))
    }

    private fun zeile(ids: List<String>) {
        val reihe = LinearLayout(context)
        reihe.orientation = HORIZONTAL
        reihe.gravity = Gravity.CENTER
        for ((i, id) in ids.withIndex()) {
            val k = karte(id)
            // Width 0 with weight 1 splits the row evenly among its cards, so the lone server card
            // spans the full width.
            val lp = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            // Only cards before the last get an end margin, which gives one 6dp gap in a row of
            // two and none for a single card.
            if (i < ids.size - 1) {
                lp.marginEnd = dp(6)
            }
            reihe.addView(k, lp)
        }
        addView(reihe, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(4)
        })
    }

    private fun karte(id: String): LinearLayout {
        val k = LinearLayout(context)
        k.orientation = VERTICAL
        k.gravity = Gravity.CENTER
        k.background = ContextCompat.getDrawable(k.context, R.drawable.card_dark)
        k.setPadding(dp(10), dp(8), dp(10), dp(8))
        k.setOnClickListener {
            try {
                klick?.invoke(id)
            } catch (e: Exception) {
                Log.w("MiraCockpit", "klick ${e.message}")
            }
        }

        val titel = TextView(context).apply {
            textSize = 9f
            setTextColor(0xFF9AA3B8.toInt())
            gravity = Gravity.CENTER
            letterSpacing = 0.08f
        }
        val wert = TextView(context).apply {
            textSize = 15f
            setTextColor(0xFFF2EDE0.toInt())
            gravity = Gravity.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            maxLines = 1
        }
        val detail = TextView(context).apply {
            textSize = 10f
            setTextColor(0xFF9AA3B8.toInt())
            gravity = Gravity.CENTER
            maxLines = 2
        }
        val icon = TextView(context).apply {
            textSize = 18f
            gravity = Gravity.CENTER
        }
        k.addView(icon)
        k.addView(titel)
        k.addView(wert, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(2)
        })
        k.addView(detail, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(1)
        })
        // Registering the views under the id is what lets setzen and kurztextFuer find this card
        // later. A repeated id would overwrite the earlier entry.
        werte[id] = wert
        details[id] = detail
        k.setTag(id)
        // Any id other than the six listed gets the server title, and the icon below uses the same
        // fallback.
        titel.text = when (id) {
            "wetter" -> "WETTER"
            "termine" -> "NÄCHSTER TERMIN"
            "licht" -> "LICHT"
            "musik" -> "MUSIK"
            "tado" -> "HEIZUNG"
            "mail" -> "MAIL"
            else -> "SERVER"
        }
        icon.text = when (id) {
            "wetter" -> "🌤️"
            "termine" -> "📅"
            "licht" -> "💡"
            "musik" -> "🎵"
            "tado" -> "🌡️"
            "mail" -> "✉️"
            else -> "🛰️"
        }
        return k
    }

    /** Panels → kurze Karten (Logik in [MiraCockpitPlan]). */
    fun setzen(panels: List<MiraPanel>, lokalLicht: MiraPanel? = null) {
        // If planning throws, the list is empty and every card keeps its previous text.
        val plaene = try {
            MiraCockpitPlan.plan(panels, lokalLicht)
        } catch (e: Exception) {
            Log.w("MiraCockpit", "plan ${e.message}")
            emptyList()
        }
        for (plan in plaene) {
            try {
                werte[plan.id]?.text = plan.gross
                // At most two plan lines are shown, one per row, matching the detail view's
                // maxLines of 2.
                details[plan.id]?.text = plan.zeilen.take(2).joinToString("\n")
            } catch (e: Exception) {
                Log.w("MiraCockpit", "setzen ${plan.id}: ${e.message}")
            }
        }
    }

    /** Kurztext der Karte; das Kachel-Blatt zeigt ihn als Ersatztext. */
    fun kurztextFuer(id: String): String =
        details[id]?.text?.toString()?.take(120).orEmpty().ifBlank { "—" }

    /**
     * The result is truncated, not rounded: 6 at density 2.75 gives 16.5, which becomes 16 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
