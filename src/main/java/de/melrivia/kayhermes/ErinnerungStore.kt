package de.melrivia.kayhermes

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * Termin-Erinnerungen: je Termin ein Alarm 15 Minuten vorher und einer zur Sollzeit, per
 * AlarmManager an [ErinnerungReceiver]. Die Liste liegt im Store ("erinnerungen"), damit sie
 * einen Neustart uebersteht ([neuPlanenNachBoot]).
 */
object ErinnerungStore {

    private const val KEY = "erinnerungen"
    private const val VORLAUF_MS = 15 * 60_000L

    private fun lade(ctx: Context): MutableList<JSONObject> = try {
        val arr = JSONArray(Store.get(ctx, KEY, "[]"))
        MutableList(arr.length()) { arr.getJSONObject(it) }
    } catch (_: Exception) { mutableListOf() }

    private fun speichere(ctx: Context, liste: List<JSONObject>) =
        Store.set(ctx, KEY, JSONArray(liste).toString())

    private fun pendingIntent(ctx: Context, e: JSONObject): PendingIntent {
        val i = Intent(ctx, ErinnerungReceiver::class.java).setAction(ErinnerungReceiver.ACTION_FIRE)
            .putExtra("id", e.getInt("id")).putExtra("text", e.optString("text"))
            .putExtra("audio", e.optString("audio"))
        return PendingIntent.getBroadcast(ctx, e.getInt("id"), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Wie TimerWach.plan: exakt, sofern erlaubt. */
    private fun stelleAlarm(ctx: Context, e: JSONObject) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val zeit = e.getLong("zeitMs")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, zeit, pendingIntent(ctx, e))
        else
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, zeit, pendingIntent(ctx, e))
    }

    /** Plant die Erinnerungen zu [titel] um [zeitMs]; Rueckgabe: Zahl der Alarme (0 = schon vorbei). */
    @Synchronized
    fun planeTermin(ctx: Context, titel: String, zeitMs: Long): Int {
        val jetzt = System.currentTimeMillis()
        // Derselbe Termin ein zweites Mal ersetzt den ersten statt doppelt zu melden.
        val liste = lade(ctx)
        val alt = liste.filter { it.optString("titel") == titel && it.optLong("terminMs") == zeitMs }
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (e in alt) am.cancel(pendingIntent(ctx, e))
        liste.removeAll(alt)
        var id = liste.maxOfOrNull { it.getInt("id") } ?: 0
        var n = 0
        for ((zeit, text) in listOf(zeitMs - VORLAUF_MS to "In 15 Minuten: $titel.", zeitMs to "Jetzt: $titel.")) {
            if (zeit <= jetzt) continue
            val e = JSONObject().put("id", ++id).put("zeitMs", zeit).put("text", text).put("audio", "")
                .put("titel", titel).put("terminMs", zeitMs)
            stelleAlarm(ctx, e)
            liste += e
            n++
        }
        speichere(ctx, liste)
        return n
    }

    /** Entfernt den abgefeuerten Eintrag [id] aus der gespeicherten Liste. */
    @Synchronized
    fun entferne(ctx: Context, id: Int) {
        speichere(ctx, lade(ctx).filter { it.optInt("id") != id })
    }

    /** Nach dem Geraetestart: kuenftige Erinnerungen neu stellen, vergangene verwerfen. */
    @Synchronized
    fun neuPlanenNachBoot(ctx: Context) {
        val kuenftig = lade(ctx).filter { it.optLong("zeitMs") > System.currentTimeMillis() }
        for (e in kuenftig) stelleAlarm(ctx, e)
        speichere(ctx, kuenftig)
    }
}
