package de.melrivia.kayhermes

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log

/** Spielt beim Ablauf eines Timers einen Signalton aus res/raw in Schleife,
 *  bis gestoppt wird, spätestens aber nach MAX_DAUER_MS von alleine. Stellt
 *  den Alarm-Stream dafür auf volle Lautstärke und beim Stopp wieder zurück.
 *  Keine Audio-Fokus-Anfrage. Verwendeter Stream: ALARM. */
object TimerAlarm {

    private var player: MediaPlayer? = null
    private var alterAlarmWert: Int? = null    // für Wiederherstellen beim Stopp
    private var appCtx: Context? = null
    private var handler: Handler? = null
    /**
     * A single Runnable instance is kept so that removeCallbacks can cancel exactly the safety
     * stop that was posted.
     */
    private val stoppRunner = Runnable { stoppen() }

    /** Sicherheitsnetz: nach dieser Spanne verstummt der Ton immer. */
    private const val MAX_DAUER_MS = 30_000L

    @Volatile var an = false
        private set

    /** Stoppt den laufenden Ton nach `ms`. */
    private fun stoppTimerPlanen(ms: Long) {
        val h = try {
            // The handler is created lazily on the main looper. If that fails, no automatic stop
            // is scheduled and the sound loops until stoppen is called.
            handler ?: Handler(Looper.getMainLooper()).also { handler = it }
        } catch (t: Throwable) { return /* ohne Handler kein Sicherheitsnetz */ }
        h.postDelayed(stoppRunner, ms)
    }
    private fun stoppTimerWeg() {
        try { handler?.removeCallbacks(stoppRunner) } catch (_: Throwable) {}
    }

    @Synchronized
    fun start(ctx: Context, datei: String) {
        // Stops any sound that is still playing and restores its volume first. This way
        // alterAlarmWert always holds the user's level and never the raised maximum.
        stoppen()               // laufendes Signal beenden
        var erzeugt: MediaPlayer? = null
        try {
            val resId = ctx.resources.getIdentifier(datei, "raw", ctx.packageName)
            // A missing resource returns before the volume is raised, so nothing needs to be
            // restored.
            if (resId == 0) { Log.w("GEMMA", "Timer-Signal fehlt im APK: $datei"); return }
            appCtx = ctx.applicationContext
            alarmLautstellen(ctx)   // Lautstärke hoch, alten Wert merken
            val mp = MediaPlayer()
            erzeugt = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            // The descriptor is closed once setDataSource has returned or thrown.
            ctx.resources.openRawResourceFd(resId).use { afd ->
                mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
            mp.isLooping = true
            mp.prepare()
            mp.start()
            player = mp
            an = true
            stoppTimerPlanen(MAX_DAUER_MS)
        } catch (t: Exception) {
            Log.w("GEMMA", "Timer-Alarm startet nicht: ${t.message}")
            // Releases the player created in this call even when it was never assigned to player.
            try { (erzeugt ?: player)?.release() } catch (_: Exception) {}
            player = null
            an = false
            stoppen()               // raised alarm volume back to the user's level
        }
    }

    @Synchronized
    fun stoppen() {
        // Cancels the pending safety stop, so an old timeout cannot end a sound started later.
        stoppTimerWeg()
        val mp = player
        player = null
        an = false
        if (mp != null) {
            try { if (mp.isPlaying) mp.stop() } catch (_: Exception) {}
            try { mp.release() } catch (_: Exception) {}
        }
        // Alarm-Lautstärke wieder auf den vorigen Wert zurück.
        val vorher = alterAlarmWert
        alterAlarmWert = null
        val ctx = appCtx
        // Volume is restored only when alarmLautstellen actually raised it. If it was already at
        // maximum, nothing is stored and nothing is reset.
        if (ctx != null && vorher != null) {
            try {
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.setStreamVolume(AudioManager.STREAM_ALARM, vorher, 0)
            } catch (_: Exception) {}
        }
    }

    /** Stellt den Alarm-Stream auf Maximum und merkt den alten Wert, damit er
     *  nach dem Stopp wiederhergestellt wird. */
    private fun alarmLautstellen(ctx: Context) {
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            val jetzt = am.getStreamVolume(AudioManager.STREAM_ALARM)
            // The old level is stored only when it is below maximum. For example, 4 of 7 stores 4
            // and sets the stream to 7.
            if (jetzt < max) {
                alterAlarmWert = jetzt
                am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0)
            }
        } catch (_: Exception) {}
    }
}
