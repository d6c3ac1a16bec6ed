/*
 * Keeps the app alive as a foreground service with an ongoing notification and drives two
 * background jobs from each start request: the device channel, opened only once an app key is
 * stored, and a one-second timer poll on the main looper. Promotion to foreground uses the
 * microphone type on API 29+ and retries without a type if that throws. The result is published in
 * the companion's aktiv and letzterStartFehler fields and in MiraDiagnose.dienstAn. Expired timers
 * are announced once per end time on a separate thread, and onDestroy closes the channel and stops
 * the poll.
 */
package de.melrivia.kayhermes

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

// Foreground Service mit Mikrofon-Typ: haelt MIRA im Vordergrund, startet den Geraete-Kanal
// und meldet abgelaufene Timer.
class MiraDienst : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs on every start request. The device channel is guarded against a second instance, and
     * START_STICKY lets the system recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Geraete-Kanal: Server-Befehle ausfuehren + Ergebnis zurueckmelden
        geraetKanalStarten()
        // Timer-Ablauf-Polling: alle 1s TimerStore.tick()
        main.postDelayed(timerTick, 1000)

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists does not add a second one, so repeating this
        // on every start does not duplicate it.
        nm.createNotificationChannel(
            NotificationChannel(KANAL, "MIRA hört zu", NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) }
        )
        val notif = Notification.Builder(this, KANAL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("MIRA hört zu")
            .setContentText("Sag \"Hey Mira\" - zum Beenden App schließen.")
            .setOngoing(true)
            .build()
        // A service started via startForegroundService must reach startForeground soon after, or
        // the system stops the app, so both branches try to call it.
        try {
            // Ab Android 10 mit Mikrofon-Typ starten.
            if (Build.VERSION.SDK_INT >= 29) {
                // If this throws, for example when the microphone type is not allowed, the catch
                // below retries without a type.
                startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(ID, notif)
            }
            aktiv = true
            MiraDiagnose.dienstAn = true
        } catch (e: Exception) {
            // Fallback: ohne expliziten Typ starten (Notification muss trotzdem sichtbar sein)
            letzterStartFehler = "${e.javaClass.simpleName}: ${e.message}"
            // If the untyped retry also throws, aktiv and dienstAn stay false, and that is all
            // callers and the diagnostics see.
            try {
                startForeground(ID, notif)
                aktiv = true
                MiraDiagnose.dienstAn = true
            } catch (e2: Exception) {
                aktiv = false
                MiraDiagnose.dienstAn = false
            }
            // Logged and reported whenever the typed start threw, even if the retry succeeded.
            Log.w("MIRA", "FGS ohne Typ: ${e.javaClass.simpleName}: ${e.message}")
            MiraFehlerReport.senden("apk-fgs-foreground", "startForeground fehlgeschlagen", "${e.javaClass.simpleName}: ${e.message}")
        }
        return START_STICKY
    }

    /**
     * Stays null while no app key is stored; cleared in onDestroy.
     */
    private var geraetKanal: MiraGeraetKanal? = null

    /** Ohne Schluessel gestoppt (stoppen): Kanal zu, kein Timer-Tick mehr. */
    override fun onDestroy() {
        // Stopping first closes the socket and drops any pending reconnect before the reference is
        // released.
        geraetKanal?.stop(); geraetKanal = null
        main.removeCallbacks(timerTick)
        super.onDestroy()
    }

    // ---- Timer-Ablauf-Melden ----
    // Hintergrund-Tick (1s): TimerStore.tick() ruft den onExpire-Lambda. Wir setzen es hier
    // und lassen dann den Runnable alle 1000ms laufen. Jeder Timer (endAt) wird nur einmal gemeldet.
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by end time, so two timers with the same endAt produce one announcement.
     */
    private val gemeldeteTimer = mutableSetOf<Long>()
    /**
     * Reposts itself after the try block, so a failing tick does not end the polling; only
     * removeCallbacks in onDestroy ends it.
     */
    private val timerTick = object : Runnable {
        override fun run() {
            try {
                // Set again on every tick, so TimerStore calls back into this service instance.
                TimerStore.onExpire = { entry -> timerMelden(entry.endAt) }
                TimerStore.tick()
            } catch (e: Exception) {
                Log.w("MiraDienst", "timer tick: ${e.message}")
            }
            main.postDelayed(this, 1000)
        }
    }
    private fun timerMelden(endAt: Long) {
        if (endAt in gemeldeteTimer) return
        // Marked before the key check, so a timer that expires while no key is stored is never
        // announced later.
        gemeldeteTimer.add(endAt)
        val key = MiraStore.appKey(this)
        if (key.isNullOrBlank()) return
        // The tick runs on the main looper, so the network call is moved to its own thread.
        Thread {
            try {
                MiraKachelAktionen.durchsageMelden(key, "Timer fertig.")
            } catch (e: Exception) {
                Log.w("MiraDienst", "durchsage melden: ${e.message}")
            }
        }.start()
    }

    private fun geraetKanalStarten() {
        if (geraetKanal != null) return
        val key = MiraStore.appKey(this)
        if (key.isNullOrBlank()) return
        geraetKanal = MiraGeraetKanal(this, "https://mira.example/mira/api/v1", key, "default").apply { start() }
    }

    companion object {
        private const val KANAL = "mira_mikro"
        private const val ID = 41
        /**
         * Writable only inside this class: set by onStartCommand, cleared by zuruecksetzen and
         * stoppen.
         */
        @Volatile var aktiv = false
            private set
        @Volatile var letzterStartFehler: String? = null
            private set

        fun zuruecksetzen() {
            aktiv = false
            letzterStartFehler = null
        }

        /**
         * A failure to start, for example due to background start limits, is stored, logged and
         * reported instead of thrown to the caller.
         */
        fun starten(ctx: Context) {
            try {
                ContextCompat.startForegroundService(ctx, Intent(ctx, MiraDienst::class.java))
            } catch (e: Exception) {
                letzterStartFehler = "${e.javaClass.simpleName}: ${e.message}"
                Log.w("MIRA", "FGS-Start fehlgeschlagen: $letzterStartFehler")
                MiraFehlerReport.senden("apk-fgs-start", "startForegroundService fehlgeschlagen", "${e.javaClass.simpleName}: ${e.message}")
            }
        }

        fun stoppen(ctx: Context) {
            // Flags are cleared before stopService, so status reads as stopped right away, before
            // onDestroy runs.
            aktiv = false
            letzterStartFehler = null
            try { ctx.stopService(Intent(ctx, MiraDienst::class.java)) } catch (_: Exception) {}
        }
    }
}
