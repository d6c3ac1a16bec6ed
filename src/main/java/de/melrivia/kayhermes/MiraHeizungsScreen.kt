/*
 * Shows a bottom-anchored dialog listing heating rooms, with a separate warm-water line below
 * them, using data fetched on a background thread. Each room row has −/+ buttons that send a new
 * setpoint, then reload the list one second after a successful change. zeige builds the views that
 * laden and stelle later fill through the shared fields dialog, box and statusZeile. Worker
 * threads post all view updates back through the main-looper handler, and results are dropped once
 * the dialog is no longer showing.
 */
package de.melrivia.kayhermes

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * Heizungs-Screen im schlichten MIRA-Dark-Look, mit Dreh-Buttons
 * (−0.5° / +0.5°) pro Raum, die den Heizungs-Endpunkt auf dem Server
 * bedienen. Warmwasser als Anzeige.
 */
class MiraHeizungsScreen(private val activity: AppCompatActivity) {

    /**
     * Worker threads hand their results to this handler, because views may only be changed on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * dialog, box and statusZeile stay null until zeige runs, so later callbacks reach them only
     * through safe calls.
     */
    private var dialog: Dialog? = null
    private var box: LinearLayout? = null
    private var statusZeile: TextView? = null

    fun zeige() {
        // Keeps repeated calls from stacking a second dialog while one is visible.
        if (dialog?.isShowing == true) return
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = rund(0xFF101B33.toInt(), dp(24))
            setPadding(dp(20), dp(16), dp(20), dp(20))
        }
        root.addView(TextView(activity).apply {
            text = "🌡️ Heizung"
            setTextColor(0xFFF2EDE0.toInt()); textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
        })
        statusZeile = TextView(activity).apply {
            text = "Lade Räume …"; setTextColor(0xFF9AA3B8.toInt()); textSize = 12f
            setPadding(dp(2), dp(4), dp(2), dp(8))
        }
        root.addView(statusZeile)

        val liste = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        box = liste
        root.addView(liste)

        val d = Dialog(activity).apply { setContentView(root) }
        // The dialog is full width and 80% of the screen height, so a 2000 px tall display gives a
        // 1600 px dialog.
        d.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (activity.resources.displayMetrics.heightPixels * 0.80).toInt()
        )
        d.window?.setGravity(Gravity.BOTTOM)
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        d.show()
        dialog = d
        // laden runs after dialog is assigned and shown, because its posted callback ignores
        // results unless the dialog is showing.
        laden()
    }

    private fun laden() {
        statusZeile?.text = "Lade Räume …"
        Thread {
            val h = MiraVerbindungen.holeHeizung(MiraStore.appKey(activity))
            main.post {
                // A result that arrives after the dialog closed or the activity finished is
                // dropped, so detached views are not touched.
                if (dialog?.isShowing != true || isFinishing) return@post
                if (h == null) {
                    statusZeile?.text = "Der Server liefert noch keine Heizungsdaten (kommt im nächsten Update)."
                    return@post
                }
                statusZeile?.text = if (h.raeume.isEmpty()) "Keine Räume gefunden."
                else "${h.raeume.size} Räume" +
                        (if (h.warmwasserIst != null) " · Warmwasser ${fmt(h.warmwasserIst)}°" else "")
                // The list is cleared before rows are added, so a reload after stelle replaces the
                // rows instead of duplicating them.
                box?.removeAllViews()
                for (r in h.raeume) box?.addView(raumZeile(r))
                // The warm-water section appears if at least one value exists; a missing value is
                // shown as "?" by fmt.
                if (h.warmwasserIst != null || h.warmwasserSoll != null) {
                    box?.addView(zeileTrenner())
                    box?.addView(TextView(activity).apply {
                        text = "Warmwasser: ${fmt(h.warmwasserIst)}° (Soll ${fmt(h.warmwasserSoll)}°)"
                        setTextColor(0xFFF2EDE0.toInt()); textSize = 15f
                        setPadding(dp(2), dp(10), dp(2), dp(4))
                    })
                }
            }
        }.start()
    }

    private fun raumZeile(r: MiraVerbindungen.Raum): View {
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            background = rund(0xFF16263F.toInt(), dp(16))
            setPadding(dp(14), dp(12), dp(14), dp(12))
            gravity = Gravity.CENTER_VERTICAL
        }
        val textSpalte = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        textSpalte.addView(TextView(activity).apply {
            this.text = r.name
            setTextColor(0xFFF2EDE0.toInt()); textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
        })
        textSpalte.addView(TextView(activity).apply {
            val ist = if (r.ist == null) "?" else "${fmt(r.ist)}°"
            this.text = "$ist  →  Soll ${fmt(r.soll)}°"
            setTextColor(0xFF9AA3B8.toInt()); textSize = 13f
        })
        if (r.fensterOffen) {
            textSpalte.addView(TextView(activity).apply {
                this.text = "🪟 Fenster offen - Heizung dreht runter"
                setTextColor(0xFFE0B05C.toInt()); textSize = 12f
                setPadding(0, dp(2), 0, 0)
            })
        }
        // Width 0 with weight 1 lets the text column take all remaining space, which pushes the
        // two buttons to the right edge.
        row.addView(textSpalte, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        // Both button lambdas share this captured value, which starts at 20.0 when no setpoint is
        // known. At 29.5, "+" gives 30.0; a second press stays at 30.0 but still sends a request.
        // The value is replaced only when laden rebuilds the rows.
        var soll = r.soll ?: 20.0
        // 0.5er-Schritte als runde Knoepfe, begrenzt auf 5° bis 30°.
        row.addView(rundKnopf("−") { soll = (soll - 0.5).coerceAtLeast(5.0); stelle(r, soll) }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)).apply { marginStart = dp(8) })
        row.addView(rundKnopf("+") { soll = (soll + 0.5).coerceAtMost(30.0); stelle(r, soll) }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)).apply { marginStart = dp(6) })
        return row
    }

    /** Runder Knopf fuer die Soll-Schritte. */
    private fun rundKnopf(label: String, klick: () -> Unit): Button = Button(activity).apply {
        text = label; textSize = 16f
        background = rund(0xFF22334F.toInt(), dp(20))
        setTextColor(0xFFE0B05C.toInt()); setPadding(dp(12), 0, dp(12), 0)
        setOnClickListener { klick() }
    }

    /**
     * Every click starts its own request thread, so fast clicks can send several setpoints whose
     * replies may arrive in any order.
     */
    private fun stelle(r: MiraVerbindungen.Raum, wert: Double) {
        statusZeile?.text = "Stelle ${r.name} auf ${fmt(wert)}° …"
        Thread {
            val (ok, meldung) = MiraVerbindungen.raumSoll(MiraStore.appKey(activity), r.name, wert)
            main.post {
                if (dialog?.isShowing != true) return@post
                statusZeile?.text = meldung
                // A successful change reloads the room list after 1000 ms, but only if the dialog
                // is still open by then.
                if (ok) main.postDelayed({ if (dialog?.isShowing == true) laden() }, 1000)
            }
        }.start()
    }

    /**
     * Draws a 1 dp high line with a 10 dp top margin between the rooms and the warm-water line.
     */
    private fun zeileTrenner(): View = View(activity).apply {
        setBackgroundColor(0xFF22334F.toInt())
        setPadding(0, dp(10), 0, 0)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply { topMargin = dp(10) }
    }

    /**
     * Uses the German locale, so one decimal place is shown with a comma: 21.5 becomes "21,5", and
     * null becomes "?".
     */
    private fun fmt(w: Double?): String = if (w == null) "?" else String.format(Locale.GERMANY, "%.1f", w)

    private val isFinishing: Boolean get() = activity.isFinishing || activity.isDestroyed

    private fun rund(farbe: Int, radius: Int): GradientDrawable = GradientDrawable().apply {
        setColor(farbe); cornerRadius = radius.toFloat()
    }
    /**
     * Converts dp to pixels and truncates the result; at density 2.75, dp(16) gives 44.
     */
    private fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density).toInt()
}
