package de.melrivia.kayhermes

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Verwaltet das Offline-Sprachmodell (vosk-model-small-de). Ablage im App-spezifischen
 * externen Speicher (getExternalFilesDir), sonst in filesDir.
 * Der reine Zip-Kern (unzipModel/verify) steckt in ModelPack; hier bleiben nur
 * Netz-Download und Pfadwahl.
 */
object ModelManager {
    const val MODEL_URL = "https://alphacephei.com/vosk/models/vosk-model-small-de-0.15.zip"
    private const val DIR_NAME = "vosk-model-small-de-0.15"

    private fun baseDir(ctx: Context): File {
        val root = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        return File(root, DIR_NAME)
    }

    /** Ziel-Verzeichnis des entpackten Modells. */
    fun modelPath(ctx: Context): String = baseDir(ctx).absolutePath

    fun hasModel(ctx: Context): Boolean = ModelPack.verify(baseDir(ctx))

    /** Sucht ein bereits vorhandenes Modell an alten internen Pfaden und kopiert es
     *  bei Fund an [baseDir]. false = nicht da oder Kopie fehlgeschlagen. */
    fun migrateLegacy(ctx: Context): Boolean {
        // An already valid model wins; legacy locations are only searched when the current one
        // fails verification.
        if (hasModel(ctx)) return true
        val legacyRoot = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        val candidates = listOf(
            File(ctx.filesDir, DIR_NAME),         // internes Alt-Verzeichnis
            File(ctx.filesDir, "model"),          // alter Pfad
        )
        // Only a complete legacy model is copied; partial ones are ignored.
        val source = candidates.firstOrNull { ModelPack.verify(it) } ?: return false
        val target = baseDir(ctx)
        // Removes leftovers from an earlier partial copy before copying.
        target.deleteRecursively()
        return try {
            source.copyRecursively(target, overwrite = true)
            if (ModelPack.verify(target)) {
                source.deleteRecursively() // Platz freigeben, nur bei erfolgreicher Pruefung
                true
            } else { target.deleteRecursively(); false }
        } catch (e: Exception) { false }
    }

    /**
     * Laedt das Modell als Zip nach externem Speicher und entpackt es. [onProgress] meldet
     * lesbare Schritte. Wirft bei Netz-/Zipfehlern.
     */
    fun downloadAndUnpack(ctx: Context, onProgress: (String) -> Unit): File {
        val zip = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "vosk-model.zip")
        onProgress("Verbinde mit alphacephei.com ...")
        val conn = (URL(MODEL_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "kay-hermes-station/1.0.4")
        }
        val http = conn.responseCode
        // Redirects are followed first, so this checks the final response.
        if (http !in 200..299) { conn.disconnect(); throw IllegalStateException("Server antwortete HTTP $http") }
        val total = conn.contentLengthLong
        onProgress("Lade Modell ... 0 %")
        conn.inputStream.use { input ->
            zip.outputStream().use { output ->
                val buf = ByteArray(131072)
                // Starting at -5 makes the first chunk report 0 % or more; afterwards progress is
                // reported only in steps of at least 5 points, e.g. 5, 10, 15 ...
                var read: Int; var done = 0L; var lastPct = -5
                while (input.read(buf).also { read = it } >= 0) {
                    output.write(buf, 0, read)
                    done += read
                    if (total > 0) {
                        val pct = (done * 100 / total).toInt()
                        if (pct >= lastPct + 5) { lastPct = pct; onProgress("Lade Modell ... $pct %") }
                    } else onProgress("Lade Modell ... ${done / 1_048_576} MB")
                }
            }
        }
        // Sanity floor of 1,000,000 bytes against truncated downloads or error pages.
        if (!zip.exists() || zip.length() < 1_000_000L)
            throw IllegalStateException("Download unvollstaendig (${zip.length() / 1024} KB)")

        onProgress("Entpacke Modell ...")
        val target = baseDir(ctx)
        val entries = ModelPack.unzipModel(zip, target) { n -> onProgress("Entpacke Modell ... $n") }
        // The zip is deleted before verification, so a failed unpack requires a new download.
        zip.delete() // Platz sparen
        if (!ModelPack.verify(target))
            throw IllegalStateException("Entpackt ($entries Dateien), aber Modell unvollstaendig: ${target.absolutePath}")
        onProgress("Modell bereit.")
        return target
    }
}
