/*
 * Draws an animated orb whose picture depends on zustand. Setting zustand cancels the running
 * ValueAnimator, resets phase and, for every state except AUS, starts a new endless linear 0..1
 * animator with a state-specific duration. Each animator frame stores the value in phase and
 * invalidates the view, so onDraw derives glow strength, core size, ring radius and alpha, and arc
 * angle from phase, and from pegel in SPRICHT. The animator is tied to the window: attaching
 * restarts it for animated states, and detaching cancels it.
 */
package de.melrivia.kayhermes

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.abs

/**
 * Der Orb als handgezeichnete Anzeige: jeder Zustand hat sein eigenes Bild
 * und seinen eigenen Takt.
 */
class MiraOrbView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** AUS = ruhender grauer Kern ohne Animation. */
    enum class Zustand { AUS, ATMEN, ZUHOERT, DENKT, SPRICHT }

    /** Aktueller Zustand; ein Wechsel startet die passende Animation neu. */
    var zustand: Zustand = Zustand.AUS
        set(v) {
            // Returning on an unchanged state keeps the running animator and its phase, so
            // assigning the same state again does not restart the pulse.
            if (field == v) return
            field = v
            // The old animator must be cancelled before start() creates a new one, or two update
            // listeners would write phase at once; phase 0 makes the new state begin where the
            // triangle wave v is 0.
            animator?.cancel()
            animator = null
            phase = 0f
            // Nur sichtbare Zustaende werden animiert.
            if (v != Zustand.AUS) start() else invalidate()
        }
    /** Mikro-Pegel 0..1, steuert SPRICHT. */
    var pegel: Float = 0f
        set(v) { field = v.coerceIn(0f, 1f) }

    /**
     * Cycle position 0..1, written only by the animator's update listener and read in onDraw.
     */
    private var phase = 0f
    /**
     * Null while AUS or detached; onAttachedToWindow relies on null to decide whether a restart is
     * needed.
     */
    private var animator: ValueAnimator? = null

    /**
     * Paints are reused every frame: glow gets a fresh shader per draw, and ring's color, width
     * and alpha are overwritten by each state before use.
     */
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val kern = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    /** Dauer eines Durchlaufs in ms. */
    private var dauerMs = 3500L

    /**
     * Reads zustand, so it must run after the field is assigned; a shorter cycle means a faster
     * pulse, e.g. SPRICHT repeats every 800 ms and ATMEN every 3500 ms.
     */
    private fun start() {
        dauerMs = when (zustand) {
            Zustand.SPRICHT -> 800L
            Zustand.DENKT -> 1600L
            Zustand.ZUHOERT -> 2400L
            else -> 3500L
        }
        // With RESTART the value jumps from 1 back to 0; v is 0 at both ends and the DENKT angle
        // 360 equals 0, so the jump is not visible.
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = dauerMs
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDraw(c: Canvas) {
        // AUS draws only the resting grey core; the glow is skipped.
        if (zustand == Zustand.AUS) { zeichneKern(c, 0.55f, 0xFF44506B.toInt(), 0xFF); return }
        // r is half the shorter side, so every circle and the arc fit inside the view.
        val cx = width / 2f; val cy = height / 2f
        val r = minOf(width, height) / 2f
        // Dreieckswelle: 0 am Anfang und Ende des Durchlaufs, 1 in der Mitte.
        val v = 1f - abs(phase * 2f - 1f)
        when (zustand) {
            Zustand.SPRICHT -> {
                // For example, v=1 with pegel=1 gives hell 1.0 and with pegel=0 gives 0.55; at v=0
                // hell is 0 whatever the level. Setting pegel does not invalidate, so it shows on
                // the next animator frame.
                val hell = v * (0.55f + pegel * 0.45f)
                zeichneGlow(c, cx, cy, r, 0.35f + hell * 0.5f, 0xFFE0B05C.toInt())
                zeichneKern(c, 0.4f + hell * 0.16f, 0xFFFFD98A.toInt(), 0xFF)
                ring.color = 0xFFE0B05C.toInt()
                ring.strokeWidth = r * 0.03f
                // Two rings half a cycle apart grow and fade: at phase 0.25 one has radius 0.6375r
                // and alpha 112, the other ringPhase 0.75, radius 0.8125r and alpha 37.
                for (i in 0 until 2) {
                    val ringPhase = (phase + i * 0.5f) % 1f
                    ring.alpha = ((1f - ringPhase) * 150).toInt()
                    c.drawCircle(cx, cy, r * (0.55f + ringPhase * 0.35f), ring)
                }
            }
            Zustand.ZUHOERT -> {
                zeichneGlow(c, cx, cy, r, 0.5f, 0xFF8FA8E8.toInt())
                // Only the core breathes here, between 0.44 and 0.49 of the half side; glow and
                // ring stay fixed.
                zeichneKern(c, 0.44f + v * 0.05f, 0xFFDCE6FF.toInt(), 235)
                ring.color = 0xFFF2F5FF.toInt()
                ring.strokeWidth = r * 0.045f
                ring.alpha = 200
                c.drawCircle(cx, cy, r * 0.6f, ring)
            }
            Zustand.ATMEN -> {
                zeichneGlow(c, cx, cy, r, 0.2f + v * 0.55f, 0xFFB07CC8.toInt())
                // Core alpha runs from 60 at the cycle ends to 140 in the middle.
                zeichneKern(c, 0.42f + v * 0.1f, 0xFFE0B05C.toInt(), (60 + v * 80).toInt())
            }
            Zustand.DENKT -> {
                zeichneGlow(c, cx, cy, r, 0.45f, 0xFF7CC8B0.toInt())
                zeichneKern(c, 0.42f, 0xFFBFE8DA.toInt(), 150)
                // kreisender Bogen
                val winkel = phase * 360f
                ring.color = 0xFF7CE0C0.toInt()
                ring.strokeWidth = r * 0.05f
                ring.alpha = 220
                val inset = r * 0.6f
                c.drawArc(RectF(cx - inset, cy - inset, cx + inset, cy + inset),
                    winkel, 110f, false, ring)
            }
            // Needed so the when covers every enum value; the early return makes it unreachable.
            Zustand.AUS -> { /* oben behandelt */ }
        }
    }

    private fun zeichneGlow(
        c: Canvas, cx: Float, cy: Float, maxR: Float, staerke01: Float, farbe: Int
    ) {
        // The gradient fades from farbe at the centre to transparent at maxR; staerke01 0 gives
        // alpha 90 and radius 0.75 maxR, 1 gives alpha 230 and the full maxR.
        glow.shader = RadialGradient(
            cx, cy, maxR,
            intArrayOf(farbe, 0x00000000), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
        )
        glow.alpha = (90 + 140 * staerke01).toInt()
        c.drawCircle(cx, cy, maxR * (0.75f + staerke01 * 0.25f), glow)
    }

    /**
     * anteil is a fraction of half the shorter side; alpha is set after color because setting the
     * color also replaces the paint's alpha.
     */
    private fun zeichneKern(c: Canvas, anteil: Float, farbe: Int, alpha: Int) {
        val r = minOf(width, height) / 2f * anteil
        kern.color = farbe
        kern.alpha = alpha
        c.drawCircle(width / 2f, height / 2f, r, kern)
    }

    /** Attached again in an animated state: its animation starts again. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (zustand != Zustand.AUS && animator == null) start()
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops updates from invalidating a view that is no longer attached; the null
        // lets onAttachedToWindow restart it later.
        animator?.cancel(); animator = null
        super.onDetachedFromWindow()
    }
}
