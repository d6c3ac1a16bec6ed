/*
 * Opens apps and web pages for the user. starte calls startActivity directly when appImVordergrund
 * is set or the overlay permission is granted. Otherwise, or when that direct start throws, it
 * posts a high-importance notification whose tap fires the same intent. app and webseite build the
 * intent, pass it through starte, log the outcome via StationService.erkLogZeile and turn the
 * Ergebnis into a reply sentence. The state shared across calls is the appImVordergrund flag, set
 * from outside, and the notification id counter.
 */
package de.melrivia.kayhermes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Startet Apps und Webseiten: direkt, wenn die App im Vordergrund ist oder
 * das Overlay-Recht hat, sonst als Benachrichtigung zum Antippen.
 */
object AktionStarter {

    private const val KANAL = "aktion"

    /**
     * Volatile so that writes from other threads are visible to whichever thread calls starte;
     * there is no further locking around it.
     */
    @Volatile
    var appImVordergrund = false

    /**
     * Serves both as notification id and as PendingIntent request code, so each notification gets
     * its own PendingIntent and FLAG_UPDATE_CURRENT does not overwrite an earlier one's intent.
     */
    private var naechsteId = 9100

    enum class Ergebnis { GEOEFFNET, BENACHRICHTIGT, FEHLER }

    /** Startet den Intent direkt oder faellt auf eine Benachrichtigung zurueck. */
    fun starte(
        ctx: Context, intent: Intent, titel: String, text: String
    ): Ergebnis {
        // Needed because ctx may be a non-Activity context. The flag is added to the caller's
        // intent itself, so the notification's PendingIntent carries it too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the permission check throws, it counts as no overlay permission, which leads to the
        // notification path.
        val overlay = try { Settings.canDrawOverlays(ctx) } catch (_: Exception) { false }
        if (appImVordergrund || overlay) {
            try {
                ctx.startActivity(intent)
                return Ergebnis.GEOEFFNET
            } catch (e: Exception) {
                // A failed direct start is only logged; control falls through to the notification
                // instead of returning FEHLER.
                StationService.erkLogZeile(
                    "aktion: startActivity ${e.javaClass.simpleName}, Benachrichtigung"
                )
            }
        }
        return if (benachrichtige(ctx, intent, titel, text)) Ergebnis.BENACHRICHTIGT
        else Ergebnis.FEHLER
    }

    /**
     * Zeigt eine Benachrichtigung, deren Antippen den Intent startet.
     * @return false, wenn Benachrichtigungen aus sind oder ein Fehler auftrat.
     */
    fun benachrichtige(
        ctx: Context, intent: Intent, titel: String, text: String
    ): Boolean = try {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        // Runs on every call; creating a channel whose id already exists does not add a second
        // channel.
        nm.createNotificationChannel(
            NotificationChannel(
                KANAL, "Gemma Aktionen", NotificationManager.IMPORTANCE_HIGH
            )
        )
        // When notifications are disabled, no id is consumed and nothing is posted.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
            false
        } else {
            // Locked so concurrent callers get distinct ids, e.g. the first call gets 9100 and the
            // next 9101.
            val id = synchronized(this) { naechsteId++ }
            // FLAG_IMMUTABLE is required for PendingIntents on current Android versions.
            val pi = PendingIntent.getActivity(
                ctx, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            nm.notify(
                id,
                NotificationCompat.Builder(ctx, KANAL)
                    .setContentTitle(titel).setContentText(text)
                    .setSmallIcon(android.R.drawable.ic_menu_view)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                    .setContentIntent(pi).setAutoCancel(true).build()
            )
            true
        }
    } catch (e: Exception) {
        // Any exception, including from the cast or notify, makes the method return false.
        StationService.erkLogZeile("aktion: Benachrichtigung fehlgeschlagen (${e.javaClass.simpleName})")
        false
    }

    /**
     * Startet die am besten passende Launcher-App.
     * @return Rueckmeldung fuer den Nutzer, null wenn keine App passt.
     */
    fun app(ctx: Context, name: String): String? {
        val pm = ctx.packageManager
        val starter = try {
            pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
            )
        } catch (e: Exception) { emptyList<ResolveInfo>() }
        // Gemma selbst nicht zur Auswahl stellen.
        val kandidaten = starter.filter { it.activityInfo?.packageName != ctx.packageName }
        // The labels list stays index-aligned with kandidaten; an unreadable label becomes an
        // empty string rather than being dropped.
        val labels = kandidaten.map {
            try { it.loadLabel(pm).toString() } catch (_: Exception) { "" }
        }
        // The returned index is used for both labels and kandidaten.
        val bi = AppLogik.besteApp(name, labels)
        if (bi == null) {
            StationService.erkLogZeile("app: '$name' nicht gefunden (${labels.size} Apps)")
            return null
        }
        val appName = labels[bi]
        val pkg = kandidaten[bi].activityInfo.packageName
        val intent = pm.getLaunchIntentForPackage(pkg)
            ?: return "$appName lässt sich nicht starten."
        return when (starte(ctx, intent, "Gemma: $appName öffnen", "Antippen, um $appName zu starten")) {
            Ergebnis.GEOEFFNET -> {
                StationService.erkLogZeile("app: gestartet $pkg"); "$appName ist offen."
            }
            Ergebnis.BENACHRICHTIGT -> {
                StationService.erkLogZeile("app: als Benachrichtigung $pkg"); "Ich habe dir $appName als Benachrichtigung geschickt."
            }
            // Reached only when benachrichtige returned false.
            Ergebnis.FEHLER ->
                "Ich konnte $appName nicht starten. Benachrichtigungen für Gemma sind aus."
        }
    }

    /** Oeffnet die URL im Browser und liefert die Rueckmeldung fuer den Nutzer. */
    fun webseite(ctx: Context, url: String): String {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // The host is used for the notification text and the log, and the whole URL is used when
        // hostVon yields null.
        val host = MusikLogik.hostVon(url) ?: url
        return when (starte(ctx, intent, "Gemma: Webseite öffnen", host)) {
            Ergebnis.GEOEFFNET -> {
                StationService.erkLogZeile("web: geoeffnet $host"); "Seite ist offen."
            }
            Ergebnis.BENACHRICHTIGT -> {
                StationService.erkLogZeile("web: als Benachrichtigung $host"); "Ich habe dir die Seite als Benachrichtigung geschickt."
            }
            Ergebnis.FEHLER -> {
                StationService.erkLogZeile("web: fehlgeschlagen $host"); "Ich konnte die Seite nicht öffnen. Benachrichtigungen für Gemma sind aus."
            }
        }
    }
}
