package de.melrivia.kayhermes

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Puls fuer den MIC-Bereich: pulsierende Ringe um das Mikrofon, keine
 * Amplituden-Waveform. Ringe signalisieren "Aufnahme laeuft".
 *
 * Zeichnet NICHTS, solange [aktiv] = false (Ruhezustand). Beim Start eines
 * Aufnahmevorgangs [aktiv] = true, beim Loslassen [anhalten] aufrufen. Der Aufrufer
 * waehlt Farbe [farbe] und Groesse.
 */
class PulsRingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Nur zeichnen, wenn aktiv - dann animieren Ringe nach außen. */
    var aktiv: Boolean = false
        set(value) { if (field == value) return; field = value
            // The setter returns early on an unchanged value, so setting true repeatedly never
            // restarts the animation.
            if (value) start() else stop() }

    /** Ring- und Linienfarbe, vom Aufrufer gesetzt. */
    var farbe: Int = 0xFFE0B05C.toInt()
        set(v) { field = v; ring.color = v; invalidate() }

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = farbe
    }
    private var animator: ValueAnimator? = null
    private var phase = 0f

    private fun start() {
        // Cancels any previous animator so that only one drives phase.
        stop()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // One full ring expansion takes 2 seconds and repeats until stop.
            duration = 2000; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    private fun stop() {
        animator?.cancel(); animator = null
        // Resets phase so the next start begins with the rings at the base radius.
        phase = 0f; invalidate()
    }

    /** Ringe anhalten und ausblenden. */
    fun anhalten() { aktiv = false }

    override fun onDraw(c: Canvas) {
        if (!aktiv) return
        val cx = width / 2f; val cy = height / 2f
        // The largest radius fits the shorter side; pulsing rings grow from 60% of it to the full
        // radius.
        val maxR = minOf(width, height) / 2f
        val basis = maxR * 0.60f
        ring.strokeWidth = (maxR * 0.045f).coerceAtLeast(1.5f)

        // Ruhe-Ring: dauerhaft matt.
        ring.alpha = 70
        c.drawCircle(cx, cy, basis, ring)

        // Zwei pulsierende Ringe, um die Haelfte der Phase zueinander versetzt.
        for (i in 0..1) {
            // Example: phase 0.7 puts ring 0 at 0.7 and ring 1 at 0.2.
            val p = (phase + i * 0.5f) % 1f           // 0..1 eines Ringes beim Ausbreiten
            // Alpha falls from 130 to 0 as the ring reaches maxR.
            ring.alpha = ((1f - p) * 130).toInt()     // fade nach außen
            val r = basis + (maxR - basis) * p
            c.drawCircle(cx, cy, r, ring)
        }
    }

    /**
     * Stops the endless animator when the view leaves the window so it does not keep invalidating.
     */
    override fun onDetachedFromWindow() { aktiv = false; super.onDetachedFromWindow() }
}
