/*
 * Downloads audio over HTTP into an "audio-cache" folder, retrying failed attempts, and plays
 * either a local file or a URL stream through one MediaPlayer held in `player`. Both play methods
 * call stop() first, so an instance holds at most one player at a time. The `isPlaying` flag is
 * set after start() and cleared by the completion or error listener, by stop() and by a failed
 * start. Playback errors go to `onError`; download failures are only logged and end in null.
 */
package de.melrivia.kayhermes

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Einfacher MediaPlayer-Wrapper: lädt Audio-Dateien herunter und spielt
 * lokale Dateien oder Streams ab. Fehler gehen an [onError].
 */
class AudioPlayer(
    private val onError: (String) -> Unit
) {
    /**
     * Null whenever nothing is prepared; release() always resets it to null.
     */
    private var player: MediaPlayer? = null
    /**
     * Can differ from the real player state; laeuftGerade() asks the player itself.
     */
    private var isPlaying = false

    fun isPlaying() = isPlaying

    /** Lädt eine URL in eine lokale Datei im Ordner "audio-cache" herunter.
     *  Mehrere Versuche; null bei Scheitern oder Unterbrechung. */
    fun fetchToFile(ctx: Context, url: String, attempts: Int = 2): File? {
        // Falls back to internal storage when getExternalFilesDir returns null.
        val dir = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "audio-cache")
        dir.mkdirs()
        // The name is taken from the last path segment: a URL ending in /sound/clip.mp3 gives
        // "clip.mp3", and a URL ending in "/" gives "a.mp3". Downloads with the same name
        // overwrite each other.
        val ziel = File(dir, url.substringAfterLast('/').ifEmpty { "a.mp3" })
        for (versuch in 1..attempts) {
            // The wait comes only before retries, so the default of 2 attempts waits once; an
            // interrupt aborts at once with null.
            if (versuch > 1) try { Thread.sleep(SatzWahl.BACKOFF_MS) } catch (e: InterruptedException) { return null }
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000
                    readTimeout = 12000
                    instanceFollowRedirects = true
                }
                // Any status other than 200, including an error page, counts as a failed attempt.
                if (conn.responseCode != 200) {
                    Log.d("GEMMA", "fetchToFile Versuch $versuch: HTTP ${conn.responseCode}")
                    conn.disconnect(); continue
                }
                conn.inputStream.use { input -> FileOutputStream(ziel).use { input.copyTo(it) } }
                // A file that is too small stays on disk; the next attempt overwrites it.
                if (ziel.exists() && ziel.length() >= SatzWahl.MIN_BYTES) return ziel
                Log.d("GEMMA", "fetchToFile Versuch $versuch: Datei zu klein (${ziel.length()})")
            } catch (e: Exception) {
                Log.d("GEMMA", "fetchToFile Versuch $versuch: ${e.javaClass.simpleName} ${e.message}")
            }
        }
        // Also reached without any attempt when `attempts` is 0 or less.
        return null
    }

    /** Tatsächlicher Player-Zustand. */
    fun laeuftGerade(): Boolean = try { player?.isPlaying == true } catch (_: Exception) { false }

    /** Spielt eine lokale Datei ab; onDone wird am natürlichen Ende gerufen. */
    fun playFile(file: File, onDone: () -> Unit = {}): Boolean {
        stop()
        return try {
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(EchoKanal.wiedergabeUsage())
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                setDataSource(file.absolutePath)
                // The `this@AudioPlayer` qualifier is needed because inside apply a bare isPlaying
                // would resolve to MediaPlayer.isPlaying.
                setOnCompletionListener { this@AudioPlayer.isPlaying = false; onDone() }
                setOnErrorListener { _, what, extra ->
                    this@AudioPlayer.isPlaying = false
                    onError("Wiedergabe fehlgeschlagen (code $what/$extra)")
                    // Returning true marks the error as handled, so the completion listener does
                    // not fire and onDone is not called.
                    true
                }
                // prepare() is synchronous and blocks the calling thread until the source is
                // ready.
                prepare()
                start()
            }
            isPlaying = true
            Log.i("GEMMA", "playFile: startet (${file.length()} B)")
            true
        } catch (e: Exception) {
            isPlaying = false
            // Drops the partly set up player so `player` is null again.
            release()
            Log.w("GEMMA", "playFile: fehlgeschlagen ${e.message}")
            onError("Wiedergabe fehlgeschlagen (${e.message ?: "Fehler"})")
            false
        }
    }

    /** Spielt einen Remote-Stream direkt ab. */
    fun play(url: String, onDone: () -> Unit = {}): Boolean {
        stop()
        return try {
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(EchoKanal.wiedergabeUsage())
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                setDataSource(url)
                setOnCompletionListener { this@AudioPlayer.isPlaying = false; onDone() }
                setOnErrorListener { _, what, extra ->
                    this@AudioPlayer.isPlaying = false
                    onError("Wiedergabe fehlgeschlagen (code $what/$extra)")
                    true
                }
                prepare()
                start()
            }
            isPlaying = true
            Log.i("GEMMA", "play(stream): startet")
            true
        } catch (e: Exception) {
            isPlaying = false
            release()
            Log.w("GEMMA", "play(stream): fehlgeschlagen ${e.message}")
            onError("Wiedergabe fehlgeschlagen (${e.message ?: "Fehler"})")
            false
        }
    }

    fun stop() {
        // Errors from stop() are ignored, for example when the player was never started, so that
        // release() still runs.
        try { player?.stop() } catch (_: Exception) {}
        release()
        isPlaying = false
    }

    fun release() {
        try { player?.release() } catch (_: Exception) {}
        player = null
    }
}
