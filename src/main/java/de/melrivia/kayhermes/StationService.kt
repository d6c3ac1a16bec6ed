package de.melrivia.kayhermes

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Die immer laufende Sprach-Station ("Gemma"). Der Companion hält die app-weiten Protokolle und
 * Zustände, die auch ohne laufenden Dienst gelesen und geschrieben werden.
 */
class StationService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = true
        vordergrund()
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    /** Wie MiraDienst: sofort in den Vordergrund, mit Mikrofon-Typ, sonst ohne Typ. */
    private fun vordergrund() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(KANAL, "Station hört zu", NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) }
        )
        val notif = Notification.Builder(this, KANAL)
            .setSmallIcon(R.drawable.ic_mira)
            .setContentTitle("Station hört zu")
            .setOngoing(true)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= 29) startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            else startForeground(ID, notif)
        } catch (e: Exception) {
            erkLogZeile("dienst: Vordergrund mit Mikrofon-Typ fehlgeschlagen (${e.javaClass.simpleName})")
            try { startForeground(ID, notif) } catch (_: Exception) {}
        }
    }

    companion object {
        private const val KANAL = "station"
        private const val ID = 7
        private const val LOG_MAX = 300

        private val erkLog = ArrayDeque<String>()
        private val satzLog = ArrayDeque<String>()

        @Volatile private var running = false
        @Volatile private var playing = false

        /** Teilantwort des Servers, solange sie einläuft; der Schirm zeigt sie. */
        @Volatile var deltaListener: ((String) -> Unit)? = null

        fun isRunning(): Boolean = running

        /** Eigene Ausgabe läuft (Antwort, Quittung, Durchsage). */
        fun setPlaying(playing: Boolean) { this.playing = playing }

        /** App-weites Ereignisprotokoll ("Live-Log"); von jedem Thread aus. */
        fun erkLogZeile(zeile: String) = schreibe(erkLog, "ERK", zeile)

        /** Satz- und Gate-Protokoll der Sprachausgabe. */
        fun satzLogZeile(zeile: String) = schreibe(satzLog, "SATZ", zeile)

        private fun schreibe(log: ArrayDeque<String>, tag: String, zeile: String) {
            val zeit = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.GERMANY).format(java.util.Date())
            synchronized(log) {
                log.addLast("$zeit $zeile")
                while (log.size > LOG_MAX) log.removeFirst()
            }
            Log.i("GEMMA", "$tag $zeile")
        }
    }
}
