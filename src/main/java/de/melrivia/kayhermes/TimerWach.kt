/*
 * A broadcast receiver that an AlarmManager alarm wakes at a timer's end. plan schedules one
 * wake-up broadcast and loesche cancels it. Every call builds the same PendingIntent, so a new
 * plan replaces the earlier alarm. On receipt it asks StationService to handle TIMER_TICK and also
 * runs TimerStore.tick directly in a separate try, so expiry is still checked if the service start
 * fails.
 */
package de.melrivia.kayhermes

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Wache fuer den akustischen Timer: weckt per AlarmManager zum Timer-Ende.
 * Jeder Empfang stupst den StationService (TIMER_TICK) an und prueft die Timer.
 */
class TimerWach : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        try {
            // startService can throw, for example IllegalStateException for a background app on
            // newer Android, and the error is swallowed so tick still runs.
            ctx?.startService(
                Intent(ctx, StationService::class.java).setAction("de.melrivia.kayhermes.TIMER_TICK")
            )
        } catch (_: Exception) {}
        try { TimerStore.tick() } catch (_: Exception) {}
    }

    companion object {
        const val ACTION = "de.melrivia.kayhermes.TIMER_WACH"
        /**
         * With this fixed request code and FLAG_UPDATE_CURRENT, only one alarm exists at a time.
         */
        private const val RC = 4712

        private fun pendingIntent(ctx: Context): PendingIntent {
            val i = Intent(ctx, TimerWach::class.java).setAction(ACTION)
            return PendingIntent.getBroadcast(
                ctx, RC, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /** Stellt einen Alarm auf [endAt], exakt sofern erlaubt. */
        fun plan(ctx: Context?, endAt: Long) {
            if (ctx == null) return
            try {
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val pi = pendingIntent(ctx)
                // canScheduleExactAlarms exists from Android 12. Without that permission the exact
                // call would throw SecurityException, so the inexact variant is used, and it may
                // fire late.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endAt, pi)   // Fallback ohne Exakt-Berechtigung
                else
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endAt, pi)
            } catch (_: Exception) {}
        }

        fun loesche(ctx: Context?) {
            if (ctx == null) return
            // cancel matches by an equal PendingIntent, so the action and request code must stay
            // the same as in plan.
            try { (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent(ctx)) }
            catch (_: Exception) {}
        }
    }
}
