package de.melrivia.kayhermes

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * Eine Kachel im Raster — eine Glaskarte, die Name, Symbol, einen großen
 * Hauptwert und einen leisen Nebenwert zeigt; manche Kacheln zusätzlich mit
 * einem Inhalts-Bereich.
 *
 * Diese Klasse ist nur die Darstellung: TileCard kennt keine Raster-Position
 * und keine globalen Views — alles pro Kachel, Werte nur hineingegeben.
 */
class TileCard(karte: View) {

    /** Wird aufgerufen, wenn sich layout-wirksamer Inhalt der Kachel sichtbar
     *  ändert (Zähler, Inhalts-Bereich, Nebentext). Meldet nur eine echte
     *  Sichtbarkeitsänderung. */
    var aufInhalt: (() -> Unit)? = null
    private fun inhaltGemeldet() { aufInhalt?.invoke() }

    private val karteView = karte

    private val chip:   View      = karte.findViewById(R.id.tileChip)
    private val icon:   ImageView = karte.findViewById(R.id.tileIcon)
    private val titel:  TextView  = karte.findViewById(R.id.tileTitle)
    private val main:   TextView  = karte.findViewById(R.id.tileMain)
    private val detail: TextView  = karte.findViewById(R.id.tileDetail)

    init {
        // On-Press-Skalierung: beim Drücken auf 0.98 schrumpfen, beim
        // Loslassen oder Abbrechen zurück auf 1.
        karte.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN ->
                    view.animate().scaleX(0.98f).scaleY(0.98f).setDuration(90).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    view.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
            }
            // Returning false leaves the touch unconsumed, so the click listener set by klick
            // still fires after the press scaling.
            false
        }
    }
    /**
     * Holds the last shown main value. It starts empty, so the first non-blank value is treated as
     * a change and animates if the card is visible.
     */
    private var letzterHaupt: CharSequence = ""
    private var badge: TextView? = null          // Zähler-Punkt am Symbol-Chip
    private var hero = false

    /** Zeigt/verbirgt den Zähler am Symbol-Chip; mehr als 30 erscheint als „30+“. */
    fun zaehler(anzahl: Int) {
        // The badge is only attached when the chip is a FrameLayout. With any other chip type the
        // call does nothing, and aufInhalt is never invoked.
        val host = chip as? FrameLayout ?: return
        val akzent = KachelFarben.akzent("mail")
        // The badge is created lazily on the first call and reused afterwards. It sits at the
        // bottom-end of the chip and is at least 15 dp in both directions.
        val b = badge ?: TextView(host.context).apply {
            textSize = 10f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFFFFFFFF.toInt())
            includeFontPadding = false
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(akzent) }
            val groesse = GlassCards.dp(host.context, 15f)
            gravity = Gravity.CENTER
            minimumWidth = groesse
            minimumHeight = groesse
            host.addView(this, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.END))
            badge = this
        }
        if (anzahl <= 0) {
            // Reports only a real change from shown to hidden. A freshly created badge has
            // visibility VISIBLE, so zaehler(0) on the first call also reports before hiding it.
            if (b.visibility != View.GONE) inhaltGemeldet()
            b.visibility = View.GONE
            return
        }
        // Reports only the step to visible. Changing the count while the badge is already visible,
        // say 3 to 4, triggers no callback.
        if (b.visibility != View.VISIBLE) inhaltGemeldet()
        b.visibility = View.VISIBLE
        // Any count above 30 shows the fixed text "30+", so 31 and 500 look the same.
        b.text = if (anzahl > 30) "30+" else anzahl.toString()
        // The background is rebuilt on every visible update, using the accent for the key "mail".
        b.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(akzent) }
    }

    /** Setzt den Karten-Hintergrund aus einer Ressource. */
    fun karteHintergrund(res: Int) { karteView.setBackgroundResource(res) }

    /** Setzt die Glas-Fläche aus der Palette als Karten-Hintergrund. */
    fun karteGlas(p: AmbientPalette, eckenPx: Int) {
        karteView.background = GlassCards.karte(p, eckenPx)
    }

    // ---- Setter ----------------------------------------------------------

    fun textFarben(haupt: Int, dim: Int) {
        main.setTextColor(haupt)
        detail.setTextColor(dim)
    }

    /** Setzt Name, Symbol, Hauptwert und Nebenwert; ein geänderter Hauptwert
     *  wird kurz eingeblendet. */
    fun setze(titel: String, iconRes: Int, haupt: CharSequence, detail: CharSequence) {
        this.titel.text = titel
        icon.setImageResource(iconRes)
        // The comparison uses toString(), so styled CharSequences with the same plain text count
        // as equal and do not animate.
        val gleich = haupt.toString() == letzterHaupt.toString()
        main.text = haupt
        this.detail.text = detail
        // Ein geänderter Hauptwert sinkt kurz ein (Alpha + leichter Schrumpf)
        // und hebt sich wieder — nur bei echter Änderung und sichtbarer Karte.
        if (!gleich && haupt.isNotBlank() && karteView.isShown) {
            // Angezeigten Stand merken, damit derselbe Wert nicht erneut animiert.
            letzterHaupt = haupt
            // Cancelling first keeps a running fade from overriding the new start values when
            // values change quickly.
            main.animate().cancel()
            main.alpha = 0.55f; main.scaleX = 0.985f; main.scaleY = 0.985f
            main.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(420)
                .setInterpolator(DecelerateInterpolator())
                .start()
        } else {
            // The value is also recorded when nothing animates, including blank or invisible
            // cases. Otherwise the next visible call with the same text would animate.
            letzterHaupt = haupt
        }
    }

    /**
     * Sets the hero flag and reapplies all font sizes at once, so the main value switches between
     * 46 sp and 26 sp.
     */
    fun held(an: Boolean = true) {
        hero = an
        wendeTypoAn()
    }

    fun klick(block: () -> Unit) {
        // This replaces any earlier click listener, so only the last block passed is active.
        karteView.setOnClickListener { block() }
        karteView.isClickable = true
    }

    fun keineDaten(titel: String, iconRes: Int) {
        setze(titel, iconRes, "keine Daten", "")
    }

    /** Blendet den Inhalts-Bereich (musikStandard) ein/aus; false, wenn die
     *  Kachel keinen hat. */
    fun inhaltSichtbar(an: Boolean): Boolean {
        // Returns false when the card has no musikStandard view, so callers can tell which tiles
        // have a content area.
        val el = karteView.findViewById<View>(R.id.musikStandard) ?: return false
        val altSichtbarkeit = el.visibility
        el.visibility = if (an) View.VISIBLE else View.GONE
        // Reports only when the visibility actually changes, so repeated calls with the same flag
        // are silent.
        if (el.visibility != altSichtbarkeit) inhaltGemeldet()
        return true
    }

    fun detailSichtbar(an: Boolean) {
        val altSichtbarkeit = detail.visibility
        detail.visibility = if (an) View.VISIBLE else View.GONE
        if (detail.visibility != altSichtbarkeit) inhaltGemeldet()
    }

    /** Färbt Symbol-Chip (getönt), Symbol und Namen im Akzent. */
    fun akzent(farbe: Int) {
        // Alpha 0x2E is roughly 18 percent opacity, which gives the chip a faint tint of the
        // accent, while the icon and title use the full colour.
        chip.backgroundTintList =
            ColorStateList.valueOf(Color.argb(0x2E, Color.red(farbe), Color.green(farbe), Color.blue(farbe)))
        icon.setColorFilter(farbe)
        titel.setTextColor(farbe)
    }

    /** Kachel-Polsterung und Tiefe nach Spaltenzahl. */
    fun praesentation(spalten: Int) {
        val p = GlassCards.dp(karteView.context, Querformat.kachelInnenDp(spalten))
        karteView.setPadding(p, p, p, p)
        karteView.elevation = GlassCards.dp(karteView.context, Querformat.kachelTiefeDp(spalten)).toFloat()
        // Reapplies the typography, so switching the column count keeps the hero sizes.
        wendeTypoAn()
    }

    /** Schriftgrößen; hero = großer Einzelwert. */
    private fun wendeTypoAn() {
        titel.textSize    = Querformat.TITEL_SP
        titel.letterSpacing = Querformat.TITEL_SPACING
        detail.textSize   = Querformat.DETAIL_SP
        main.textSize     = if (hero) Querformat.HERO_MAIN_SP else Querformat.HAUPT_SP
        main.typeface     = if (hero) Typeface.create("sans-serif-light", Typeface.BOLD)
                            else        Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

}
