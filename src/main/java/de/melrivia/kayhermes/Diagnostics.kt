package de.melrivia.kayhermes

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Gemeinsame Diagnose-Logik: Systemprobe (Mikro, Benachrichtigungen, Listener, Modell), HTTP-Ping
 * und Cockpit-Probe.
 *
 * Die GET-Probe wertet HTTP 400 als ERREICHBAR; erst dann prueft ein POST mit Token und Probetext,
 * ob der Token gilt (200 = Token ok, 403 = Token falsch).
 */
object Diagnostics {

    /** Anzeige-Zeile eines Diagnose-Durchlaufs (ok + beschreibender Text). */
    data class Row(val label: String, val ok: Boolean, val detail: String = "") {
        override fun toString(): String =
            "${if (ok) "ja " else "NEIN"}  $label${if (detail.isNotEmpty()) "  ($detail)" else ""}"
    }

    /** Roh-Statuswerte dieses Augenblicks (der **Aufrufer** rendert sie UI-frei). */
    fun micGranted(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    fun notificationsGranted(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Steht diese App wirklich in den aktiven Listener-Paketen? */
    fun listenerEnabled(ctx: Context): Boolean = try {
        NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)
    } catch (_: Exception) {
        false
    }

    fun modelInfo(ctx: Context): Pair<Boolean, String> {
        val has = ModelManager.hasModel(ctx)
        return has to (if (has) ModelManager.modelPath(ctx) else "fehlt - bitte laden")
    }

    fun serviceRunning(): Boolean = StationService.isRunning()

    /**
     * Blocking network call through ApiClient; exceptions become a "nein:" text instead of
     * propagating.
     */
    fun cockpitStatus(ctx: Context, token: String, serverUrl: String): String = try {
        val seiten = ApiClient.dashboard(serverUrl, token, Store.geraetId(ctx))
        // An empty panel list is reported as a failure, the same as an error.
        if (seiten.isEmpty()) "nein (leer)" else "ja (${seiten.size} Panels)"
    } catch (e: Exception) {
        "nein: " + (e.message ?: "Fehler")
    }

    fun androidInfo(): String =
        "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"

    fun appVersion(): String =
        "${BuildConfig.VERSION_NAME} (versionCode ${BuildConfig.VERSION_CODE})"

    /** Rohantwort des HTTP-Probes: `httpCode` -1 = nicht erreichbar; `tokenOk` null = nicht geprueft. */
    data class ServerResult(val httpCode: Int, val tokenOk: Boolean?, val body: String)

    /**
     * Erreichbarkeit + Token-Gueltigkeit: GET-Probe (erwartet 400, sonst "unerwartete Antwort"),
     * danach POST mit Token und Probetext (200 = Token ok). BLOCKIEREND - nie auf dem Main-Thread
     * aufrufen (NetworkOnMainThreadException).
     */
    fun pingServer(serverUrl: String, token: String): ServerResult = try {
        val get = URL(serverUrl).openConnection() as HttpURLConnection
        get.connectTimeout = 6000
        get.readTimeout = 10000
        get.setRequestProperty("Cache-Control", "no-cache")
        val preliminary = get.responseCode
        get.disconnect()
        /**
         * A GET answered with 400 counts as reachable; only then is the POST sent to test the
         * token, any other code returns without touching the token.
         */
        if (preliminary == 400) {
            val post = URL(serverUrl).openConnection() as HttpURLConnection
            post.requestMethod = "POST"
            post.connectTimeout = 6000
            post.readTimeout = 20000
            post.doOutput = true
            post.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            post.setRequestProperty("X-HERMES-TOKEN", token)
            post.outputStream.use { it.write("""{"text":"termine heute"}""".toByteArray(Charsets.UTF_8)) }
            val postCode = post.responseCode
            // On a non-2xx reply the body sits on errorStream, which may be null; the null case
            // yields an empty body.
            val responseStream = if (postCode in 200..299) post.inputStream else post.errorStream
            val body = responseStream?.let { s ->
                BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { br -> br.readText() }
            }.orEmpty()
            post.disconnect()
            // tokenOk is true only for exactly 200, so 201 or 204 counts as a bad token; the body
            // is cut to 200 characters for display.
            ServerResult(postCode, postCode == 200, body.take(200))
        } else {
            ServerResult(preliminary, null, "unerwartete Antwort")
        }
    } catch (e: Exception) {
        // Any failure (malformed URL, DNS, timeout, IO) becomes -1, which classifyServer reports
        // as not reachable.
        ServerResult(-1, null, e.message ?: e.javaClass.simpleName)
    }

    /** Server-HTTP-Code -> Klartext-Zeile (pure). */
    fun classifyServer(httpCode: Int): String = when {
        httpCode == -1 -> "Server NICHT erreichbar (WLAN/DNS/URL)"
        httpCode == 200 -> "Server ok, Token ok"
        httpCode == 400 -> "Server ok (Erreichbarkeit geprueft)"
        httpCode == 403 -> "Server ok, aber Token FALSCH (Einstellungen)"
        else -> "Server antwortete HTTP $httpCode"
    }

    /** Modell-Status aus Dateianzahl und Vorhandensein der `final.mdl`. */
    fun classifyModel(fileCount: Int, hasFinalMdl: Boolean): String = when {
        // final.mdl wins over the file count, so a model counts as ok even when other files are
        // missing.
        hasFinalMdl -> "ok"
        fileCount == 0 -> "nicht geladen"
        else -> "unvollstaendig ($fileCount Dateien)"
    }
}
