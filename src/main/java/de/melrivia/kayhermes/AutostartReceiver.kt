package de.melrivia.kayhermes

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Startet den StationService nach dem Boot und beim periodischen Check,
 * falls er nicht läuft, und plant danach den nächsten Check.
 */
class AutostartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Ist Autostart aus, wird beim Boot kein Dienst gestartet.
        val autostartAn = Store.getBool(context, "autostart", true)
        val istBoot = intent.action == Intent.ACTION_BOOT_COMPLETED

        // Erinnerungen nach Gerätestart neu planen.
        if (istBoot) {
            try {
                // This runs before the autostart check, so reminders are rescheduled after boot
                // even when autostart is off.
                ErinnerungStore.neuPlanenNachBoot(context)
            } catch (e: Exception) {
                Log.w("GEMMA", "Erinnerungen nach Boot: ${e.javaClass.simpleName}")
            }
        }

        // Only the boot broadcast honours the setting; the periodic check still starts the
        // service.
        if (istBoot && !autostartAn) return

        if (!StationService.isRunning()) {
            try {
                ContextCompat.startForegroundService(
                    context, Intent(context, StationService::class.java)
                )
            } catch (e: Exception) {
                // Starting a foreground service from the background can be refused; the failure is
                // only logged and the next check is still scheduled.
                Log.w("StationAutostart", "FGS-Start blockiert (Hintergrund): ${e.javaClass.simpleName}")
            }
        }
        // Each receipt reschedules itself, so the chain keeps running as long as the check alarm
        // keeps firing.
        scheduleNext(context)
    }

    companion object {
        /**
         * 300,000 ms is 5 minutes.
         */
        const val INTERVAL_MS = 300_000L   // 5 min
        const val ACTION_CHECK = "de.melrivia.kayhermes.CHECK"
        private const val ALARM_ID = 4712

        /** Nächsten Check planen (inexakt, auch im Doze). */
        fun scheduleNext(ctx: Context) {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // A fixed request code plus FLAG_UPDATE_CURRENT reuses one PendingIntent, so
            // rescheduling replaces the pending alarm instead of adding another.
            val pi = PendingIntent.getBroadcast(
                ctx, ALARM_ID,
                Intent(ctx, AutostartReceiver::class.java).setAction(ACTION_CHECK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Not exact; the system may delay it, and while idle it may fire less often than the
            // interval.
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + INTERVAL_MS, pi
            )
        }
    }
}
