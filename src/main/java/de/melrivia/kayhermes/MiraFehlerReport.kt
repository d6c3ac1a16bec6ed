/*
 * Reports client errors to the backend as a fire-and-forget POST. meldung builds a one-line text
 * from app version, Android release, reason and details, body wraps it with the kind in JSON, and
 * senden sends it on a new thread, ignoring the response and swallowing every exception.
 */
package de.melrivia.kayhermes

import android.os.Build

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// Meldet Client-Fehler ans MIRA-Backend (/mira/api/v1/client-fehler).
// Best-effort und fire-and-forget: laeuft auf einem eigenen Thread, bricht JEDEN Fehler still ab.
object MiraFehlerReport {
    const val PFAD = "/mira/api/v1/client-fehler"

    // Reiner Builder - Meldung wird auf 300 Zeichen gekuerzt, Details auf 140.
    fun meldung(version: String, android: String, grund: String, details: String?): String {
        val t = "v$version Android $android | $grund"
        val rest = if (details.isNullOrBlank()) "" else " | ${details.take(140)}"
        return (t + rest).take(300)
    }

    fun body(art: String, meldung: String): String =
        JSONObject()
            .put("art", art.take(40))
            .put("meldung", meldung)
            .toString()

    fun senden(art: String, grund: String, details: String? = null) {
        Thread {
            var conn: HttpURLConnection? = null
            try {
                // The socket-style base is turned into its https form before PFAD is appended.
                val url = "wss://mira.example".replace("wss://", "https://") + PFAD
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 4000
                    readTimeout = 5000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("User-Agent", "MIRA/${BuildConfig.VERSION_NAME} Android/${Build.VERSION.RELEASE}")
                }
                val body = body(art, meldung(BuildConfig.VERSION_NAME, Build.VERSION.RELEASE ?: "?", grund, details))
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading the code makes the request actually complete.
                conn.responseCode // Antwort egal - fire-and-forget
            } catch (_: Exception) {
                // best-effort: schon der Fehlerbericht darf nichts ausloesen
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
            }
        }.start()
    }
}
