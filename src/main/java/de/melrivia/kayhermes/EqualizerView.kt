/*
 * Draws four rounded bars that pulse while laeuft is true and otherwise sit still at minimum
 * height. Setting laeuft to true starts an endlessly repeating 1.5-second animator whose 0..1
 * value is stored in phase. Each animator update triggers a redraw, and onDraw turns the phase
 * into staggered bar heights. Setting laeuft to false, or detaching the view, cancels the
 * animator, resets phase to 0 and redraws.
 */
package de.melrivia.kayhermes

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import kotlin.math.sin

/**
 * Pulsierender Balken-Equalizer. Animiert nur waehrend [laeuft] -
 * sonst stehen die Balken ruhig auf Mindesthoehe.
 */
class EqualizerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** Fuellfarbe der Balken. */
    var farbe: Int = 0xFF5BD98A.toInt()
        set(v) { field = v; paint.color = v; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = farbe }
    private val handler = Handler(Looper.getMainLooper())
    private var phase = 0f
    private var animator: ValueAnimator? = null

    var laeuft: Boolean = false
        set(v) {
            // Setting the same value again returns early, so a running animation is not restarted
            // from phase 0.
            if (field == v) return
            field = v
            if (v) start() else stop()
        }

    private fun start() {
        // Cancels any earlier animator first so that two of them never update phase at once.
        stop()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1500
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    private fun stop() {
        animator?.cancel()
        animator = null
        phase = 0f
        invalidate()
    }

    /** Lauschen auf Knopfdruck beenden: Balken sofort in den Ruhezustand. */
    fun anhalten() { laeuft = false }

    override fun onDraw(c: Canvas) {
        val n = 4
        val h = height.toFloat()
        // Balkenbreite relativ zur Breite, Abstaende so breit wie die Balken.
        val breite = if (width >= 32) width / (n * 2f) else 6f
        val luecke = breite
        val gesamt = n * breite + (n - 1) * luecke
        var x = (width - gesamt) / 2f
        val minHoehe = h * 0.16f
        for (i in 0 until n) {
            val hoehe = if (laeuft) {
                val t = phase + i * 0.22f          // gestaffelte Phasen
                // Each bar is offset by 0.22 of a cycle. For h = 100 the height ranges from 16 up
                // to 16 + 0.9 × 84 = 91.6.
                val wellen = Math.abs(sin(t * 2 * Math.PI))
                (wellen * (h - minHoehe) * 0.90f + minHoehe).toFloat()
            } else minHoehe
            // The top is clamped to at least 12% of the height, so 91.6 gives a top of 12 rather
            // than 8.4.
            val top = (h - hoehe).coerceAtLeast(h * 0.12f)
            c.drawRoundRect(RectF(x, top, x + breite, h), breite / 2f, breite / 2f, paint)
            x += breite + luecke
        }
    }

    override fun onDetachedFromWindow() {
        laeuft = false
        super.onDetachedFromWindow()
    }
}
