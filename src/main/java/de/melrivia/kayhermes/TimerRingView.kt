package de.melrivia.kayhermes

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import java.util.Locale
import kotlin.math.min

/**
 * Ring-Ansicht eines laufenden Timers: Hintergrund-Spur plus farbiger Bogen,
 * dessen Anteil die Restzeit angibt. In der Mitte der Name (optional) und
 * darunter die Restzeit.
 */
class TimerRingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** Anteil der verbleibenden Zeit, 0.0–1.0 (1.0 = frisch gestartet). */
    var fraction: Float = 1f
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }

    /** Sprechender Name ("Pasta", "Eieruhr"); leer = namenlos. */
    var timerName: String = ""
        set(v) { field = v; invalidate() }

    /** Restzeit in Millisekunden (für die Anzeige). */
    var remainMs: Long = 0L
        set(v) { field = v; invalidate() }

    /** Setzt die Farben für Spur, Bogen, Name und Restzeit. */
    fun thema(grund: Int, bogen: Int, text: Int, zeit: Int) {
        bgPaint.color = grund; arcPaint.color = bogen
        namePaint.color = text; timePaint.color = zeit
        invalidate()
    }

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF16263F.toInt()    // dunkle Spur
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFFE0B05C.toInt()    // warmer Akzent
        strokeCap = Paint.Cap.ROUND
    }
    private val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF2EDE0.toInt(); textAlign = Paint.Align.CENTER
    }
    private val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE0B05C.toInt(); textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    private val rect = RectF()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The stroke is 9 percent of the shorter side. The inset of half the stroke plus 4 percent
        // keeps the round caps inside the view, for example 200 px gives an 18 px stroke and a 17
        // px inset.
        val stroke = min(w, h) * 0.09f
        bgPaint.strokeWidth = stroke
        arcPaint.strokeWidth = stroke
        val pad = stroke / 2f + min(w, h) * 0.04f
        rect.set(pad, pad, w - pad, h - pad)
        namePaint.textSize = min(w, h) * 0.13f
        timePaint.textSize = min(w, h) * 0.17f
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Spur
        c.drawArc(rect, 0f, 360f, false, bgPaint)
        // Restanteil, beginnend bei 12 Uhr
        val sweep = 360f * fraction
        // useCenter false draws the remaining part as a stroked ring arc that runs from 12 o'clock
        // clockwise.
        c.drawArc(rect, -90f, sweep, false, arcPaint)
        // Text
        val zeile2 = if (timerName.isBlank()) 0f else namePaint.textSize * 0.9f
        if (timerName.isNotBlank())
            c.drawText(timerName, cx, cy - timePaint.textSize * 0.35f, namePaint)
        // Whole seconds are rounded down. For example, 59,999 ms shows "59 s" and 125,000 ms shows
        // "2:05".
        val sek = remainMs / 1000
        val txt = if (sek >= 60)
            String.format(Locale.GERMAN, "%d:%02d", sek / 60, sek % 60)
        else String.format(Locale.GERMAN, "%d s", sek)
        c.drawText(txt, cx, cy + (if (timerName.isNotBlank()) zeile2 else timePaint.textSize * 0.35f), timePaint)
    }
}
